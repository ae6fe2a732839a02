// Stand-in for the IDE's registry, in options/registry.properties.
package com.intellij.openapi.util.registry

import com.intellij.ide.util.*

class RegistryValue(private val key: String) {
  fun setValue(value: Boolean) = StateFile.of(null, "registry.properties").set(key, "$value")
}

object Registry {
  fun get(key: String) = RegistryValue(key)
}
