// Stand-in for the IDE's documents and editors (read-only Swing text areas).
package com.intellij.openapi.editor

import com.intellij.openapi.util.*
import java.awt.*
import javax.swing.text.*

class Document(val text: String) {
  // Markers here never follow edits, since the text is fixed, unlike the IDE's Document.
  fun createRangeMarker(startOffset: Int, endOffset: Int) = RangeMarker(TextRange(startOffset, endOffset), startOffset in 0..endOffset && endOffset <= text.length)
}

class RangeMarker(val textRange: TextRange, val isValid: Boolean)

class VisualPosition(val offset: Int)

class TextAttributes(val backgroundColor: Color)

class Editor(document: Document) {
  val contentComponent = javax.swing.JTextArea(document.text).apply {
    isEditable = false
    font = Font(Font.MONOSPACED, Font.PLAIN, 13)
    (highlighter as DefaultHighlighter).drawsLayeredHighlights = false
  }
  val markupModel = MarkupModel { start, end, attributes ->
    contentComponent.highlighter.addHighlight(start, end, DefaultHighlighter.DefaultHighlightPainter(attributes.backgroundColor))
  }

  fun xyToVisualPosition(p: Point) = VisualPosition(contentComponent.viewToModel2D(p))
}

fun interface MarkupModel {
  fun addRangeHighlighter(startOffset: Int, endOffset: Int, attributes: TextAttributes)
}
