// Stand-in for the Rust plug-in core's inspection base classes.
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsVisitor

class RsProblemsHolder(val holder: ProblemsHolder) {
  fun registerProblem(element: PsiElement, message: String, vararg fixes: LocalQuickFix) =
    holder.registerProblem(element, message, *fixes)
}

abstract class RsLocalInspectionTool : LocalInspectionTool() {
  final override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    buildVisitor(RsProblemsHolder(holder), isOnTheFly)

  abstract fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean): RsVisitor
}

open class RsWithMacrosInspectionVisitor : RsVisitor() {
  final override fun visitFunction(o: RsFunction) = visitFunction2(o)
  open fun visitFunction2(fn: RsFunction) {}
}
