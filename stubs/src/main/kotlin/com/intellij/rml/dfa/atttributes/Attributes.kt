// Stand-in for the engine's attributes: labels of engine objects with their source location.
package com.intellij.rml.dfa.atttributes

data class Location(val path: String, val startOffset: Int, val endOffset: Int, val line: Int, val column: Int, val text: String?)

data class Attribute(val key: String, val location: Location? = null, val prettyName: String = key)

data class DFATuple(val attributes: List<Attribute>)
