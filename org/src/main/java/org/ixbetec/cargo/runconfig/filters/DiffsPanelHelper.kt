package org.ixbetec.cargo.runconfig.filters

import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.diff.comparison.ComparisonPolicy
import org.ixbetec.cargo.runconfig.buildtool.FixApply
import org.ixbetec.lang.RsFileType

internal object DiffsPanelHelper {
    /**
     * Each range is read against the original text, so fixes are applied from the last range to the
     * first and a replacement never shifts a range still to come.
     */
    private fun createModifiedString(originalFileContent: String, fixApplies: List<FixApply>): String {
        var result = originalFileContent
        for (fixApply in fixApplies.sortedByDescending { it.range.textRange.startOffset }) {
            val from = fixApply.range.textRange.startOffset
            val to = fixApply.range.textRange.endOffset
            result = result.replaceRange(from, to, fixApply.suggestedReplacement)
        }
        return result
    }
    fun getDiffs(originalFileContent: String, fixApplies: List<FixApply>): IntentionPreviewDiffResult {
        val modifiedString = createModifiedString(originalFileContent, fixApplies)
        // Differences that are only whitespace are ignored in the resulting diff.
        return IntentionPreviewDiffResult.create(RsFileType, modifiedString, originalFileContent, ComparisonPolicy.TRIM_WHITESPACES)
    }
}
