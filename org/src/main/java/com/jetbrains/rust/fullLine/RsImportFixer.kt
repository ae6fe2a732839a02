/*
 * Supplies the Rust inspections whose quick fixes an inspection-based import fixer uses, and
 * narrows those fixes to auto-import ones.
 */
package com.jetbrains.rust.fullLine

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.platform.ml.impl.correctness.autoimport.InspectionBasedImportFixer
import com.intellij.psi.PsiElement
import org.ixbetec.ide.inspections.RsUnresolvedMethodInspection
import org.ixbetec.ide.inspections.RsUnresolvedPathInspection
import org.ixbetec.ide.inspections.import_.AutoImportFix

object RsImportFixer : InspectionBasedImportFixer() {
    /**
     * Ignores the element and builds fresh inspection instances for unresolved paths and
     * unresolved methods on each call.
     */
    override fun getAutoImportInspections(element: PsiElement?): List<LocalInspectionTool> {
        return listOf(RsUnresolvedPathInspection(), RsUnresolvedMethodInspection())
    }

    /**
     * Keeps only AutoImportFix instances whose own check allows automatic application, and drops
     * every other fix type.
     */
    override fun filterApplicableFixes(element: PsiElement, fixes: List<LocalQuickFix>): List<LocalQuickFix> {
        return fixes.filterIsInstance<AutoImportFix>().filter { it.isAutomaticallyApplicable() }
    }
}
