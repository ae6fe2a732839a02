// Stand-in for the IDE's build-model auto-reload setting, kept per project in `autoImport.properties`.
package com.intellij.openapi.externalSystem.autoimport

import com.intellij.ide.util.StateFile
import com.intellij.openapi.externalSystem.autoimport.ExternalSystemProjectTrackerSettings.AutoReloadType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

interface ExternalSystemProjectTrackerSettings {
    var autoReloadType: AutoReloadType

    enum class AutoReloadType { ALL, SELECTIVE, NONE }
}

/** A project with no saved value takes the default project's; the default project's own default is SELECTIVE. */
class AutoImportProjectTrackerSettings private constructor(private val project: Project) : ExternalSystemProjectTrackerSettings {
    private val file = StateFile.of(project, "autoImport.properties")

    override var autoReloadType: AutoReloadType
        get() = file[KEY]?.let { AutoReloadType.valueOf(it) }
            ?: if (project.isDefault) AutoReloadType.SELECTIVE else getInstance(ProjectManager.getInstance().defaultProject).autoReloadType
        set(value) {
            file[KEY] = value.name
        }

    companion object {
        private const val KEY = "autoReloadType"
        fun getInstance(project: Project): AutoImportProjectTrackerSettings = AutoImportProjectTrackerSettings(project)
    }
}
