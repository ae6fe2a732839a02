// Stand-in for the IDE's intention-preview diff: the changed chunks between two texts, by
// java-diff-utils over lines, then over the characters of each chunk.
package com.intellij.codeInsight.intention.impl.preview

import com.github.difflib.DiffUtils
import com.intellij.diff.comparison.ComparisonPolicy
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.util.TextRange
import java.util.function.BiPredicate

class IntentionPreviewDiffResult(val diffs: List<DiffInfo>) {
    /**
     * A changed chunk: [fileText] holds its lines of the new text from the 0-based [startLine], or,
     * when nothing replaces them, the removed lines of the old text ([deleted]); [updatedRanges] are
     * the inserted or changed characters in [fileText].
     */
    class DiffInfo(val fileText: String, val startLine: Int, val deleted: Boolean, val updatedRanges: List<TextRange>)

    companion object {
        fun create(fileType: FileType, updatedText: String, origText: String, policy: ComparisonPolicy): IntentionPreviewDiffResult {
            val equal = BiPredicate<String, String> { a, b -> if (policy == ComparisonPolicy.TRIM_WHITESPACES) a.trim() == b.trim() else a == b }
            return IntentionPreviewDiffResult(DiffUtils.diff(origText.lines(), updatedText.lines(), equal).deltas.map { d ->
                val old = d.source.lines.joinToString("\n")
                val new = d.target.lines.joinToString("\n")
                if (d.target.size() == 0) DiffInfo(old, d.source.position, true, emptyList())
                else DiffInfo(new, d.target.position, false, DiffUtils.diff(old.toList(), new.toList()).deltas
                    .filter { it.target.size() > 0 }.map { TextRange(it.target.position, it.target.position + it.target.size()) })
            })
        }
    }
}
