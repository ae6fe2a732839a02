package org.ixbetec.cargo.runconfig.filters

import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.diff.comparison.ComparisonPolicy
import org.ixbetec.cargo.runconfig.buildtool.FixApply
import org.ixbetec.lang.RsFileType

internal object DiffsPanelHelper {
    /**
     * Fixes are applied in list order, and each range is read against the already modified text.
     * For example, replacing 0..3 of "abcdef" with "x" gives "xdef", so a later range is taken
     * from "xdef".
     */
    private fun createModifiedString(originalFileContent: String, fixApplies: List<FixApply>): String {
        var result = originalFileContent
        for (fixApply in fixApplies) {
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
