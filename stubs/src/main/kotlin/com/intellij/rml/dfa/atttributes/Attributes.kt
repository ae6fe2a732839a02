// Stand-in for the engine's attributes: labels with a source location.
package com.intellij.rml.dfa.atttributes

class Location(val path: String, val startOffset: Int, val endOffset: Int, val line: Int, val column: Int, val text: String?)

data class Attribute(val key: String, val location: Location? = null, val prettyName: String = key)

class DFATuple(val attributes: List<Attribute>)
