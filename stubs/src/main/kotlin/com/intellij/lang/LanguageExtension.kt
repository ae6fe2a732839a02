// Stand-in for the IDE's per-language extensions: the registered class whose `language` matches.
package com.intellij.lang

import com.intellij.openapi.extensions.PluginDescriptor

class LanguageExtension<T>(private val epName: String) {
    fun forLanguage(language: String): T? =
        PluginDescriptor.extensions(epName).firstOrNull { it.attribute("language") == language }?.instance()
}
