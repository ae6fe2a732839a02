// Stand-in for the full-line completion's suggestion enricher: checks a suggestion with every tool.
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.platform.ml.impl.correctness.checker.CorrectnessError
import com.intellij.platform.ml.impl.correctness.checker.SuggestionEnrichmentTool
import com.intellij.psi.PsiFile

abstract class SuggestionEnricherBase(private val tools: List<SuggestionEnrichmentTool>) {
    abstract fun buildFileWithSuggestion(
        originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?
    ): PsiFile

    /** Builds the file with [suggestion] at [offset] and collects the errors of every tool. */
    fun checkSuggestion(
        file: PsiFile, offset: Int, prefix: String, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?
    ): List<CorrectnessError> {
        val built = buildFileWithSuggestion(file, offset, suggestion, suffix, matchedEnclosuresIndices)
        return tools.flatMap { it.check(built, offset, prefix, suggestion) }
    }
}
