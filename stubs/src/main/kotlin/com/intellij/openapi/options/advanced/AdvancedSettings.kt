// Stand-in for the IDE's advanced settings: the default of each `<advancedSetting>` in the plug-in
// descriptor, overridden by a user value in `advanced-settings.properties` in the config folder's options.
package com.intellij.openapi.options.advanced

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginDescriptor
import java.io.File
import java.util.Properties

object AdvancedSettings {
    @JvmStatic
    fun getBoolean(id: String): Boolean {
        val user = Properties()
        File(PathManager.getOptionsPath(), "advanced-settings.properties").takeIf { it.exists() }?.reader()?.use { user.load(it) }
        return (user.getProperty(id)
            ?: PluginDescriptor.extensions("com.intellij.advancedSetting").first { it.attribute("id") == id }.attribute("default")).toBoolean()
    }
}
