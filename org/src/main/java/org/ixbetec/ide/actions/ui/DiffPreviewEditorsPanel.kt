package org.ixbetec.ide.actions.ui

import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.openapi.editor.*
import com.intellij.openapi.project.Project
import java.awt.Color
import javax.swing.*

/** A fix preview: the views of the changed chunks, one under another. */
class DiffPreviewEditorsPanel(editors: List<Editor>) : JPanel() {
    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        editors.forEach { if (componentCount > 0) add(JSeparator()); add(it.contentComponent) }
    }

    companion object {
        /** A view of each chunk: lines tinted (removed ones red), changed characters stronger. */
        fun createEditors(project: Project, result: IntentionPreviewDiffResult) = result.diffs.map { diff ->
            Editor(Document(diff.fileText)).apply {
                markupModel.addRangeHighlighter(0, diff.fileText.length, TextAttributes(Color(if (diff.deleted) 0xF6D8D8 else 0xE6F4E6)))
                diff.updatedRanges.forEach { markupModel.addRangeHighlighter(it.startOffset, it.endOffset, TextAttributes(Color(0xB8E0B8))) }
            }
        }
    }
}
