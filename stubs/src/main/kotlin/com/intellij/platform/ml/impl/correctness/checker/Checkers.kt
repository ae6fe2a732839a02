// Stand-in for the full-line completion's correctness checkers.
package com.intellij.platform.ml.impl.correctness.checker

import com.intellij.codeInspection.*
import com.intellij.openapi.util.*
import com.intellij.psi.*

enum class Severity { CRITICAL, ACCEPTABLE }

data class CorrectnessError(val location: TextRange, val severity: Severity, val id: String)

interface SuggestionEnrichmentTool {
  fun check(file: PsiFile, offset: Int, prefix: String, suggestion: String): List<CorrectnessError>

  fun locationInSuggestion(range: TextRange, offset: Int, suggestion: String) =
    range.shiftRight(-offset).takeIf { it.startOffset >= 0 && it.endOffset <= suggestion.length }
}

class InspectionToolWrapper(val id: String)

abstract class InspectionBasedSemanticChecker(private val inspection: LocalInspectionTool) : SuggestionEnrichmentTool {
  val toolWrapper = InspectionToolWrapper(inspection.shortName)
  override fun check(file: PsiFile, offset: Int, prefix: String, suggestion: String) =
    convertInspectionsResults(file, inspection.check(file), offset, prefix, suggestion)
  abstract fun convertInspectionsResults(
    originalPsi: PsiFile, problemDescriptors: List<ProblemDescriptor>, offset: Int, prefix: String, suggestion: String
  ): List<CorrectnessError>
  fun getLocationInSuggestion(descriptor: ProblemDescriptor, offset: Int, prefix: String, suggestion: String) =
    locationInSuggestion(TextRange(descriptor.startElement!!.startOffset, descriptor.endElement!!.endOffset), offset, suggestion)
}
