// Stand-in for the full-line completion's import fixer: applies the import fixes its inspections offer.
package com.intellij.platform.ml.impl.correctness.autoimport

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

abstract class InspectionBasedImportFixer {
    abstract fun getAutoImportInspections(element: PsiElement?): List<LocalInspectionTool>
    abstract fun filterApplicableFixes(element: PsiElement, fixes: List<LocalQuickFix>): List<LocalQuickFix>

    /** Runs the inspections over [file] and applies once each fix kept for a problem. */
    fun fixImports(file: PsiFile, element: PsiElement?) =
        getAutoImportInspections(element).flatMap { it.check(file) }.forEach { problem ->
            filterApplicableFixes(problem.psiElement ?: return@forEach, problem.fixes.toList()).forEach { it.applyFix(file.project, problem) }
        }
}
