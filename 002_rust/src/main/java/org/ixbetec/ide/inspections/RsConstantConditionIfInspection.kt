package org.ixbetec.ide.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiWhiteSpace
import org.ixbetec.ide.fixes.RsQuickFixBase
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

object RsConstantConditionIfInspection {
    object Util {
        /** The condition's value when it is made of bool literals, `!`, `&&` and `||` only. */
        fun evaluateConstCondition(ifExpr: RsIfExpr): Boolean? = ifExpr.condition?.takeIf { it.pat == null }?.expr?.let(::eval)

        /** The `if` (its statement, if it is one) with the whitespace before it. */
        fun ifExprDeletionRange(ifExpr: RsIfExpr): TextRange {
            val e = ifExpr.parent as? RsExprStmt ?: ifExpr
            return TextRange((e.prevSibling as? PsiWhiteSpace ?: e).startOffset, e.endOffset)
        }

        private fun eval(e: RsExpr?): Boolean? = when (e) {
            is RsLitExpr -> e.text.toBooleanStrictOrNull()
            is RsParenExpr -> eval(e.expr)
            is RsUnaryExpr -> if (e.operatorType == UnaryOperator.NOT) eval(e.expr)?.not() else null
            is RsBinaryExpr -> eval(e.left)?.let { l ->
                eval(e.right)?.let { r -> when (e.operatorType) { LogicOp.AND -> l && r; LogicOp.OR -> l || r; else -> null } }
            }
            else -> null
        }
    }
}

/** Puts in the `if`'s place the branch that runs when its condition is [conditionValue]. */
open class SimplifyFix(element: RsIfExpr, private val conditionValue: Boolean) : RsQuickFixBase<RsIfExpr>(element) {
    override val familyName get() = "Simplify `if` expression"

    override fun invoke(project: Project, element: RsIfExpr) {
        val branch = (if (conditionValue) element.block else element.elseBranch?.let { it.block ?: it.ifExpr })
            ?: return (element.parent as? RsExprStmt ?: element).delete()
        element.replace(RsPsiFactory(project).createExpression(branch.text))
    }
}
