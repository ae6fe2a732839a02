/*
 * Reports every parse error in the file whose range locationInSuggestion places inside the
 * suggestion, as a CRITICAL RsSyntaxError; errors that map to null are dropped.
 */
package com.jetbrains.rust.fullLine

import com.intellij.platform.ml.impl.correctness.checker.*
import com.intellij.psi.*
import com.intellij.psi.util.descendants

/** The syntax errors inside the suggestion, as CRITICAL. */
class RsSyntaxErrorEnrichmentTool : SuggestionEnrichmentTool {
    override fun check(file: PsiFile, offset: Int, prefix: String, suggestion: String) = file.descendants().filterIsInstance<PsiErrorElement>()
        .mapNotNull { e -> locationInSuggestion(e.textRange, offset, suggestion)?.let { CorrectnessError(it, Severity.CRITICAL, "RsSyntaxError") } }.toList()
}
