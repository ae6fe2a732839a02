/*
 * Turns inspection problem descriptors into correctness errors located within a suggested
 * completion. convertInspectionsResults is final and passes every descriptor through the
 * overridable mapProblemDescriptor, dropping null results. Subclasses can therefore change how
 * each descriptor is mapped, but not how the results are collected.
 */
package com.jetbrains.rust.fullLine

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.platform.ml.impl.correctness.checker.CorrectnessError
import com.intellij.platform.ml.impl.correctness.checker.InspectionBasedSemanticChecker
import com.intellij.platform.ml.impl.correctness.checker.Severity
import com.intellij.psi.PsiFile
import org.ixbetec.ide.inspections.RsLocalInspectionTool

open class RsInspectionBasedChecker(
    inspection: RsLocalInspectionTool,
    private val experimental: Boolean = false
) : InspectionBasedSemanticChecker(inspection) {

    final override fun convertInspectionsResults(
        originalPsi: PsiFile,
        problemDescriptors: List<ProblemDescriptor>,
        offset: Int,
        prefix: String,
        suggestion: String
    ): List<CorrectnessError> =
        problemDescriptors.mapNotNull { mapProblemDescriptor(offset, prefix, suggestion, it) }

    protected open fun mapProblemDescriptor(
        offset: Int,
        prefix: String,
        suggestion: String,
        descriptor: ProblemDescriptor
    ): CorrectnessError? {
        // A descriptor that getLocationInSuggestion cannot place inside the suggestion yields
        // null, and convertInspectionsResults skips it.
        val errorLocationInSuggestion = getLocationInSuggestion(
            descriptor,
            offset,
            prefix,
            suggestion
        ) ?: return null
        // An experimental checker reports every error as ACCEPTABLE; otherwise errors are
        // CRITICAL.
        val severity = if (experimental) Severity.ACCEPTABLE else Severity.CRITICAL
        return CorrectnessError(errorLocationInSuggestion, severity, toolWrapper.id)
    }
}
