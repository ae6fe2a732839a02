// Stand-in for the full-line completion's import fixer.
package com.intellij.platform.ml.impl.correctness.autoimport

import com.intellij.codeInspection.*
import com.intellij.psi.*

abstract class InspectionBasedImportFixer {
  abstract fun getAutoImportInspections(element: PsiElement?): List<LocalInspectionTool>
  abstract fun filterApplicableFixes(element: PsiElement, fixes: List<LocalQuickFix>): List<LocalQuickFix>
  fun fixImports(file: PsiFile) = getAutoImportInspections(file).flatMap { it.check(file) }
    .forEach { p -> filterApplicableFixes(p.psiElement!!, p.fixes.toList()).forEach { it.applyFix(file.project, p) } }
}
