package org.ixbetec.ide.actions.ui

import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.TextAttributes
import com.intellij.openapi.project.Project
import java.awt.Color
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JSeparator

/** A fix preview: the views of the changed chunks, one under another. */
class DiffPreviewEditorsPanel(editors: List<Editor>) : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        editors.forEachIndexed { i, editor ->
            if (i > 0) add(JSeparator())
            add(editor.contentComponent)
        }
    }

    companion object {
        private val CHANGED_LINES = TextAttributes(Color(0xE6F4E6))
        private val DELETED_LINES = TextAttributes(Color(0xF6D8D8))
        private val UPDATED_TEXT = TextAttributes(Color(0xB8E0B8))

        /**
         * A read-only view of each changed chunk of [result]: its lines tinted (removed lines in
         * red), the inserted or changed characters in a stronger green.
         */
        fun createEditors(project: Project, result: IntentionPreviewDiffResult): List<Editor> =
            result.diffs.map { diff ->
                Editor(Document(diff.fileText), isViewer = true).apply {
                    markupModel.addRangeHighlighter(0, diff.fileText.length, if (diff.deleted) DELETED_LINES else CHANGED_LINES)
                    diff.updatedRanges.forEach { markupModel.addRangeHighlighter(it.startOffset, it.endOffset, UPDATED_TEXT) }
                }
            }
    }
}
