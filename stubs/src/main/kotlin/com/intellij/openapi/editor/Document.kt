// Stand-in for the IDE's documents: the text of a file, with range markers in it.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class Document(val text: String) {
    fun createRangeMarker(startOffset: Int, endOffset: Int): RangeMarker = RangeMarker(this, startOffset, endOffset)
}

/** A range of [document]; it is valid while the range lies within the document's text. */
class RangeMarker(val document: Document, startOffset: Int, endOffset: Int) {
    val textRange: TextRange = TextRange(startOffset, endOffset)
    val isValid: Boolean get() = textRange.startOffset in 0..textRange.endOffset && textRange.endOffset <= document.text.length
}
