// Stand-in for the IDE's build-model auto-reload setting.
package com.intellij.openapi.externalSystem.autoimport

import com.intellij.ide.util.*
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTrackerSettings.*
import com.intellij.openapi.project.*

interface ExternalSystemProjectTrackerSettings {
  enum class AutoReloadType { ALL, SELECTIVE, NONE }
}

class AutoImportProjectTrackerSettings private constructor(private val project: Project) {
  private val file = StateFile.of(project, "autoImport.properties")

  var autoReloadType: AutoReloadType
    get() = file["autoReloadType"]?.let(AutoReloadType::valueOf)
      ?: if (project.isDefault) AutoReloadType.SELECTIVE else getInstance(ProjectManager.getInstance().defaultProject).autoReloadType
    set(value) = file.set("autoReloadType", value.name)

  companion object {
    // Builds a new object on each call, where the IDE returns one project service.
    fun getInstance(project: Project) = AutoImportProjectTrackerSettings(project)
  }
}
