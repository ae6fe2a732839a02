// Stand-in for the IDE's advanced settings: plugin.xml defaults, user values.
package com.intellij.openapi.options.advanced

import com.intellij.ide.util.*
import com.intellij.openapi.extensions.*

object AdvancedSettings {
  fun getBoolean(id: String) = (StateFile.of(null, "advanced-settings.properties")[id]
    ?: PluginDescriptor.extensions("com.intellij.advancedSetting").first { it.attribute("id") == id }.attribute("default")).toBoolean()
}
