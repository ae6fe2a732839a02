// Stand-in for the IDE's settings storage, properties component and run-once helper: plain
// `key=value` files under the config folder's `options/` (application, default project) or a
// project's `.idea/`.
package com.intellij.ide.util

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/** One settings file; read on every access, so a file edited by hand counts at once. */
class StateFile(private val root: String, private val name: String) {
    private val path: Path get() = Path.of(root, name)

    private fun load() = Properties().apply { if (Files.exists(path)) Files.newBufferedReader(path).use { load(it) } }

    operator fun get(key: String): String? = load().getProperty(key)

    operator fun set(key: String, value: String) = synchronized(StateFile) {
        val properties = load().apply { setProperty(key, value) }
        Files.createDirectories(path.parent)
        Files.newBufferedWriter(path).use { properties.store(it, null) }
        changes += "$name: $key=$value"
    }

    companion object {
        /** Every value written in this run, as `FILE: key=value`. */
        val changes: MutableList<String> = mutableListOf()

        /** [fileName] of the application or the default project (`options/`), else of [project] (`.idea/`). */
        fun of(project: Project?, fileName: String): StateFile = project?.basePath?.takeUnless { project.isDefault }
            ?.let { StateFile(it, ".idea/$fileName") } ?: StateFile(PathManager.getConfigPath(), "options/$fileName")
    }
}

class PropertiesComponent private constructor(private val file: StateFile) {
    fun getBoolean(name: String): Boolean = file[name].toBoolean()

    fun setValue(name: String, value: String) {
        file[name] = value
    }

    /** Sets [name] to [newValue]; false when it already held it. */
    fun updateValue(name: String, newValue: Boolean): Boolean = synchronized(StateFile) {
        (getBoolean(name) != newValue).also { if (it) setValue(name, newValue.toString()) }
    }

    companion object {
        fun getInstance(): PropertiesComponent = getInstance(null)
        fun getInstance(project: Project?): PropertiesComponent = PropertiesComponent(StateFile.of(project, "properties.properties"))
    }
}

object RunOnceUtil {
    fun runOnceForApp(id: String, activity: () -> Unit): Boolean = runOnce(null, id, activity)
    fun runOnceForProject(project: Project, id: String, activity: () -> Unit): Boolean = runOnce(project, id, activity)

    private fun runOnce(project: Project?, id: String, activity: () -> Unit): Boolean =
        PropertiesComponent.getInstance(project).updateValue("RunOnceActivity.$id", true).also { if (it) activity() }
}
