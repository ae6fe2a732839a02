// Stand-in for the IDE's text editor: a Swing text area over a document, with highlighters.
package com.intellij.openapi.editor

import java.awt.Color
import java.awt.Font
import java.awt.Point
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class VisualPosition(val line: Int, val column: Int)

class TextAttributes(val backgroundColor: Color)

/** An editor showing [document]; a viewer can't be edited. */
class Editor(val document: Document, val isViewer: Boolean = false) {
    val contentComponent: JTextArea = JTextArea(document.text).apply {
        isEditable = !isViewer
        font = Font(Font.MONOSPACED, Font.PLAIN, 13)
        (highlighter as DefaultHighlighter).drawsLayeredHighlights = false
    }
    val markupModel: MarkupModel = MarkupModel(contentComponent)

    fun xyToVisualPosition(p: Point): VisualPosition {
        val offset = contentComponent.viewToModel2D(p)
        val line = contentComponent.getLineOfOffset(offset)
        return VisualPosition(line, offset - contentComponent.getLineStartOffset(line))
    }

    fun visualPositionToXY(pos: VisualPosition): Point =
        contentComponent.modelToView2D(contentComponent.getLineStartOffset(pos.line) + pos.column).bounds.location
}

class MarkupModel(private val component: JTextArea) {
    /** Paints the background of [startOffset]..[endOffset]; later highlighters paint over earlier ones. */
    fun addRangeHighlighter(startOffset: Int, endOffset: Int, attributes: TextAttributes) {
        component.highlighter.addHighlight(startOffset, endOffset, DefaultHighlighter.DefaultHighlightPainter(attributes.backgroundColor))
    }
}
