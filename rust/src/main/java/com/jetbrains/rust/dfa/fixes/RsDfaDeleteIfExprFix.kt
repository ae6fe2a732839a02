/*
 * Offers a quick fix that removes an if expression by deleting the text range the
 * constant-condition if inspection computes for it, within the expression's own file.
 */
package com.jetbrains.rust.dfa.fixes

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import org.ixbetec.RsBundle
import org.ixbetec.ide.fixes.RsDeleteFixBase
import org.ixbetec.ide.inspections.RsConstantConditionIfInspection
import org.ixbetec.lang.core.psi.RsIfExpr

class RsDfaDeleteIfExprFix(
  file: PsiFile,
  range: TextRange
) : RsDeleteFixBase(RsBundle.message("intention.name.remove.if.expression"), file, range) {
  companion object {
    fun create(ifExpr: RsIfExpr): RsDfaDeleteIfExprFix {
      // The range is computed once here, so the fix keeps only the file and the range.
      val deletionRange = RsConstantConditionIfInspection.Util.ifExprDeletionRange(ifExpr)
      return RsDfaDeleteIfExprFix(ifExpr.containingFile, deletionRange)
    }
  }
}
