package org.ixbetec.ide.inspections

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiWhiteSpace
import org.ixbetec.ide.fixes.RsQuickFixBase
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

object RsConstantConditionIfInspection {
    object Util {
        /** The condition's value when it is made of bool literals, `!`, `&&` and `||`. */
        fun evaluateConstCondition(ifExpr: RsIfExpr) = eval(ifExpr.condition?.expr)

        /** The `if` (or its statement) with the whitespace before it. */
        fun ifExprDeletionRange(ifExpr: RsIfExpr) = (ifExpr.parent as? RsExprStmt ?: ifExpr).let { TextRange((it.prevSibling as? PsiWhiteSpace ?: it).startOffset, it.endOffset) }

        private fun eval(x: RsExpr?): Boolean? = when (val e = x?.unwrapParenExprs()) {
            is RsLitExpr -> e.text.toBooleanStrictOrNull()
            is RsUnaryExpr -> eval(e.expr)?.takeIf { e.operatorType == UnaryOperator.NOT }?.not()
            is RsBinaryExpr -> eval(e.left)?.let { l -> eval(e.right)?.let { r -> mapOf(LogicOp.AND to (l && r), LogicOp.OR to (l || r))[e.operatorType] } }
            else -> null
        }
    }
}

/** Puts in the `if`'s place the branch that runs when the condition is [conditionValue]. */
open class SimplifyFix(element: RsIfExpr, private val conditionValue: Boolean) : RsQuickFixBase<RsIfExpr>(element) {
    override val familyName = "Simplify `if` expression"
    override fun invoke(project: Project, element: RsIfExpr) {
        val branch = if (conditionValue) element.block else element.elseBranch?.run { block ?: ifExpr }
        element.replace(RsPsiFactory(project).createExpression(branch?.text ?: "{}"))
    }
}
