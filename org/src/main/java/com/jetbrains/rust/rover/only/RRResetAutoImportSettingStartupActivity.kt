/*
 * Once per project, at startup, this compares the project's auto-reload setting with the default
 * project's and may write a project property. For an existing project, SELECTIVE becomes ALL when
 * the default project uses ALL; a project that is already ALL gets the property written instead.
 * For a new project, the property is written whenever its setting is not ALL.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.util.PropertiesComponent
import com.intellij.ide.util.RunOnceUtil
import com.intellij.openapi.externalSystem.autoimport.AutoImportProjectTrackerSettings
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTrackerSettings.AutoReloadType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.PlatformProjectOpenProcessor

/**
 * This is a crutch for case when we have selective reload project and "all" reload project in default project setting
 * in this case, we should copy "reload all" setting to a real project.
 */
class RRResetAutoImportSettingStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    RunOnceUtil.runOnceForProject(project, "rust.reset.selective.auto.import") {
      val setting = AutoImportProjectTrackerSettings.getInstance(project)
      if (!PlatformProjectOpenProcessor.isNewProject(project)) {
        val defaultProjectSetting = AutoImportProjectTrackerSettings.getInstance(ProjectManager.getInstance().defaultProject).autoReloadType
        // For example, project SELECTIVE with default ALL becomes ALL and gets no property write.
        // Project SELECTIVE with default SELECTIVE leaves everything unchanged.
        if (setting.autoReloadType == AutoReloadType.SELECTIVE && defaultProjectSetting == AutoReloadType.ALL) {
          setting.autoReloadType = AutoReloadType.ALL
        }
        else if (setting.autoReloadType == AutoReloadType.ALL) {
          PropertiesComponent.getInstance(project).setValue(ALREADY_SHOWN_KEY, "")
        }
      }
      else if (setting.autoReloadType != AutoReloadType.ALL) {
        PropertiesComponent.getInstance(project).setValue(ALREADY_SHOWN_KEY, "")
      }
    }
  }
}

/**
 * This is the key of the project-level property that both branches write.
 */
private const val ALREADY_SHOWN_KEY = "org.ixbetec.cargo.project.model.impl.CargoExternalSystemProjectAware.subscribe.first.balloon"
