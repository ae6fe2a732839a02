// Stand-in for the IDE's registry: values kept in the config folder's `options/registry.properties`.
package com.intellij.openapi.util.registry

import com.intellij.ide.util.StateFile

class RegistryValue(private val key: String) {
    fun setValue(value: Boolean) {
        StateFile.of(null, "registry.properties")[key] = value.toString()
    }
}

object Registry {
    fun get(key: String): RegistryValue = RegistryValue(key)
}
