// Stand-in for the IDE's plug-in identifier.
package com.intellij.openapi.extensions

class PluginId(val idString: String) {
  companion object {
    fun findId(id: String): PluginId? = PluginId(id)
  }
}
