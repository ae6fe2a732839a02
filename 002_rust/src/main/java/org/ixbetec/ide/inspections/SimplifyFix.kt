package org.ixbetec.ide.inspections

import com.intellij.openapi.project.Project
import org.ixbetec.ide.fixes.RsQuickFixBase
import org.ixbetec.lang.core.psi.RsExprStmt
import org.ixbetec.lang.core.psi.RsIfExpr
import org.ixbetec.lang.core.psi.RsPsiFactory

/** Puts in the `if`'s place the branch that runs when its condition is [conditionValue]. */
open class SimplifyFix(element: RsIfExpr, private val conditionValue: Boolean) : RsQuickFixBase<RsIfExpr>(element) {
    override val familyName: String get() = "Simplify `if` expression"

    override fun invoke(project: Project, element: RsIfExpr) {
        val branch = (if (conditionValue) element.block else element.elseBranch?.let { it.block ?: it.ifExpr })
            ?: return (element.parent as? RsExprStmt ?: element).delete()
        element.replace(RsPsiFactory(project).createExpression(branch.text))
    }
}
