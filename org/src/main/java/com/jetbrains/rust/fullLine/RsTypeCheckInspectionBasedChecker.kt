/*
 * Checks suggestions with the type-check inspection, using the experimental variant when the flag
 * is set. Errors that land on an expression statement or a semicolon get a softer severity.
 */
package com.jetbrains.rust.fullLine

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.platform.ml.impl.correctness.checker.CorrectnessError
import com.intellij.platform.ml.impl.correctness.checker.Severity
import org.ixbetec.ide.inspections.RsExperimentalTypeCheckInspection
import org.ixbetec.ide.inspections.RsTypeCheckInspection
import org.ixbetec.lang.core.psi.RsElementTypes
import org.ixbetec.lang.core.psi.RsExprStmt
import org.ixbetec.lang.core.psi.ext.elementType

class RsTypeCheckInspectionBasedChecker(
    experimental: Boolean
) : RsInspectionBasedChecker(
    if (experimental)
        RsExperimentalTypeCheckInspection()
    else
        RsTypeCheckInspection(),
    experimental
) {

    override fun mapProblemDescriptor(
        offset: Int,
        prefix: String,
        suggestion: String,
        descriptor: ProblemDescriptor
    ): CorrectnessError? {
        // Only a descriptor whose start and end element are the same yields an element; otherwise
        // the element is null and both checks below are false.
        val element = descriptor.startElement
            ?.takeIf { it == descriptor.endElement }

        val isStatement = element
            ?.parent is RsExprStmt

        val isSemicolon = element
            ?.elementType == RsElementTypes.SEMICOLON

        return when {
            // Errors on an expression statement or a semicolon are ACCEPTABLE even in
            // non-experimental mode. All other descriptors fall back to the base mapping, which is
            // CRITICAL unless experimental.
            isStatement || isSemicolon -> getLocationInSuggestion(
                descriptor,
                offset,
                prefix,
                suggestion
            )?.let {
                CorrectnessError(
                    it,
                    Severity.ACCEPTABLE,
                    toolWrapper.id
                )
            }
            else ->
                super.mapProblemDescriptor(offset, prefix, suggestion, descriptor)
        }
    }
}
