// Stand-in for the IDE's advanced settings: the default of each `<advancedSetting>` in the plug-in
// descriptor, overridden by a user value in `advanced-settings.properties` in the config folder's options.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginDescriptor
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

object AdvancedSettings {
    @JvmStatic
    fun getBoolean(id: String): Boolean = getValue(id).toBoolean()

    private fun getValue(id: String): String {
        val file = Path.of(PathManager.getOptionsPath(), "advanced-settings.properties")
        val user = Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use { load(it) } }
        return user.getProperty(id)
            ?: PluginDescriptor.extensions("com.intellij.advancedSetting").firstOrNull { it.attribute("id") == id }?.attribute("default")
            ?: error("Unknown advanced setting $id")
    }
}
