// Stand-in for the full-line completion's suggestion enricher.
package com.intellij.ml.inline.completion.features.correctness

import com.intellij.platform.ml.impl.correctness.checker.*
import com.intellij.psi.*

abstract class SuggestionEnricherBase(private val tools: List<SuggestionEnrichmentTool>) {
  abstract fun buildFileWithSuggestion(
    originalFile: PsiFile, suggestionOffset: Int, suggestion: String, suffix: String, matchedEnclosuresIndices: Set<Int>?
  ): PsiFile
  fun checkSuggestion(file: PsiFile, offset: Int, prefix: String, suggestion: String, suffix: String, matched: Set<Int>?) =
    buildFileWithSuggestion(file, offset, suggestion, suffix, matched).let { f -> tools.flatMap { it.check(f, offset, prefix, suggestion) } }
}
