package com.jetbrains.rust.fullLine

import com.intellij.platform.ml.impl.correctness.checker.CorrectnessError
import com.intellij.platform.ml.impl.correctness.checker.Severity
import com.intellij.platform.ml.impl.correctness.checker.SuggestionEnrichmentTool
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.descendants

/** Reports the syntax errors of the built file that lie inside the suggestion as CRITICAL. */
class RsSyntaxErrorEnrichmentTool : SuggestionEnrichmentTool {
    override fun check(file: PsiFile, offset: Int, prefix: String, suggestion: String): List<CorrectnessError> =
        file.descendants().filterIsInstance<PsiErrorElement>().mapNotNull { error ->
            locationInSuggestion(error.textRange, offset, suggestion)?.let { CorrectnessError(it, Severity.CRITICAL, "RsSyntaxError") }
        }.toList()
}
