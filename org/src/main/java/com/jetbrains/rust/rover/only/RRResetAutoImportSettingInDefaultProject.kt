/*
 * Once per application, at startup, this switches the default project's auto-reload setting from
 * SELECTIVE to ALL. It only does so when the IDE already lists recent projects, so an install with
 * no project history is left unchanged.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.ide.util.RunOnceUtil
import com.intellij.openapi.externalSystem.autoimport.AutoImportProjectTrackerSettings
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTrackerSettings.AutoReloadType
import com.intellij.openapi.project.ProjectManager
import kotlinx.coroutines.CoroutineScope

class RRResetAutoImportSettingInDefaultProject : ApplicationInitializedListener {

  override suspend fun execute(asyncScope: CoroutineScope) {
    // The per-project startup activity uses the same run-once id, but that one is tracked per
    // project, so both can run.
    RunOnceUtil.runOnceForApp("rust.reset.selective.auto.import") {
      if (RecentProjectsManagerBase.getInstanceEx().getRecentPaths().isEmpty()) return@runOnceForApp
      val setting = AutoImportProjectTrackerSettings.getInstance(ProjectManager.getInstance().defaultProject)
      if (setting.autoReloadType == AutoReloadType.SELECTIVE) {
        setting.autoReloadType = AutoReloadType.ALL
      }
    }
  }
}
