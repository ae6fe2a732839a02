// Stand-in for the full-line completion's correctness checkers: errors found in a suggestion and the inspection-based checker.
package com.intellij.platform.ml.impl.correctness.checker

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

enum class Severity { CRITICAL, ACCEPTABLE }

/** An error at [location], relative to the suggestion, found by the tool [id]. */
data class CorrectnessError(val location: TextRange, val severity: Severity, val id: String)

/** One check the enricher runs on the file built with the suggestion placed at offset. */
interface SuggestionEnrichmentTool {
    fun check(file: PsiFile, offset: Int, prefix: String, suggestion: String): List<CorrectnessError>

    /** [range] of the built file relative to the suggestion; null when it lies outside it. */
    fun locationInSuggestion(range: TextRange, offset: Int, suggestion: String): TextRange? {
        val (s, e) = range.shiftRight(-offset)
        val n = suggestion.length
        return TextRange(s.coerceIn(0, n), e.coerceIn(0, n)).takeIf { it.length > 0 || s == e && s in 0..n }
    }
}

class InspectionToolWrapper(tool: LocalInspectionTool) {
    val id: String = tool.shortName
}

/** Runs [inspection] over the built file and maps its problems to errors. */
abstract class InspectionBasedSemanticChecker(private val inspection: LocalInspectionTool) : SuggestionEnrichmentTool {
    val toolWrapper = InspectionToolWrapper(inspection)

    override fun check(file: PsiFile, offset: Int, prefix: String, suggestion: String) =
        convertInspectionsResults(file, inspection.check(file), offset, prefix, suggestion)

    abstract fun convertInspectionsResults(
        originalPsi: PsiFile, problemDescriptors: List<ProblemDescriptor>, offset: Int, prefix: String, suggestion: String
    ): List<CorrectnessError>

    fun getLocationInSuggestion(descriptor: ProblemDescriptor, offset: Int, prefix: String, suggestion: String): TextRange? {
        val start = descriptor.startElement ?: return null
        return locationInSuggestion(TextRange(start.startOffset, (descriptor.endElement ?: start).endOffset), offset, suggestion)
    }
}
