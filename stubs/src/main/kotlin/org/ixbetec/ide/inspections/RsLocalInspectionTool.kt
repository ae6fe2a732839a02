// Stand-in for the Rust plug-in core's inspection base classes.
package org.ixbetec.ide.inspections

import com.intellij.codeInspection.*
import com.intellij.psi.*
import org.ixbetec.lang.core.psi.*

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
