package org.ixbetec.ide.utils

import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

object BooleanExprSimplifier {
    /** True when a `!`, `&&`, `||` or comparison in [expr] has literal operands that fold away. */
    fun canBeSimplified(expr: RsExpr): Boolean = when (val e = expr.unwrapParenExprs()) {
        is RsUnaryExpr -> e.operatorType == UnaryOperator.NOT && e.expr?.let { it.isLit || canBeSimplified(it) } == true
        is RsBinaryExpr -> when (e.operatorType) {
            is LogicOp -> listOfNotNull(e.left, e.right).any { it.isLit || canBeSimplified(it) }
            is ComparisonOp, is EqualityOp -> e.left.isLit && e.right?.isLit == true
            else -> false
        }
        else -> false
    }

    private val RsExpr.isLit get() = unwrapParenExprs() is RsLitExpr
}

/** Whether evaluating the expression has no side effect; null when that is not known (calls, ...). */
val RsExpr.isPure: Boolean?
    get() = when {
        this is RsLitExpr || this is RsPathExpr -> true
        this is RsBinaryExpr && operatorType is AssignmentOp -> false
        this is RsParenExpr || this is RsUnaryExpr || this is RsBinaryExpr ->
            childrenOfType<RsExpr>().map { it.isPure }.let { if (false in it) false else if (null in it) null else true }
        else -> null
    }
