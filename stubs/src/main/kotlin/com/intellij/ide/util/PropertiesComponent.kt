// Stand-in for the IDE's properties and run-once, in options/ or .idea/.
package com.intellij.ide.util

import com.intellij.openapi.application.*
import com.intellij.openapi.project.*
import java.nio.file.*
import java.util.*

class StateFile(root: String, private val name: String) {
  private val path = Path.of(root, name)
  // Reads the whole file again on every lookup and writes it back on every set, where the IDE's
  // PropertiesComponent keeps values in memory and saves them with its state.
  private fun load() = Properties().apply { if (Files.exists(path)) Files.newBufferedReader(path).use { load(it) } }
  operator fun get(key: String): String? = load().getProperty(key)

  operator fun set(key: String, value: String) = synchronized(StateFile) {
    val properties = load().apply { setProperty(key, value) }
    Files.createDirectories(path.parent)
    Files.newBufferedWriter(path).use { properties.store(it, null) }
    changes += "$name: $key=$value"
  }

  companion object {
    val changes = mutableListOf<String>()

    fun of(project: Project?, fileName: String) =
      project?.basePath?.let { StateFile(it, ".idea/$fileName") } ?: StateFile(PathManager.getConfigPath(), "options/$fileName")
  }
}

class PropertiesComponent private constructor(private val file: StateFile) {
  fun getBoolean(name: String) = file[name].toBoolean()
  fun setValue(name: String, value: String) = file.set(name, value)

  fun updateValue(name: String, newValue: Boolean) = synchronized(StateFile) {
    (getBoolean(name) != newValue).also { if (it) setValue(name, "$newValue") }
  }

  companion object {
    fun getInstance(project: Project? = null) = PropertiesComponent(StateFile.of(project, "properties.properties"))
  }
}

object RunOnceUtil {
  fun runOnceForApp(id: String, activity: () -> Unit) = runOnceForProject(null, id, activity)

  fun runOnceForProject(project: Project?, id: String, activity: () -> Unit) =
    PropertiesComponent.getInstance(project).updateValue("RunOnceActivity.$id", true).also { if (it) activity() }
}
