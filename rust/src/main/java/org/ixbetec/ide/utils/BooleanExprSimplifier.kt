package org.ixbetec.ide.utils

import com.intellij.psi.util.descendants
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

object BooleanExprSimplifier {
    /** True when a `!`, `&&`, `||` or comparison in [expr] has literal operands that fold away. */
    fun canBeSimplified(expr: RsExpr): Boolean = when (val e = expr.unwrapParenExprs()) {
        is RsUnaryExpr -> e.operatorType == UnaryOperator.NOT && e.expr.simple
        is RsBinaryExpr -> when (e.operatorType) {
            is LogicOp -> e.left.simple || e.right.simple
            is ComparisonOp, is EqualityOp -> e.left.lit && e.right.lit
            else -> false
        }
        else -> false
    }
    private val RsExpr?.lit get() = this?.unwrapParenExprs() is RsLitExpr
    private val RsExpr?.simple get() = lit || this != null && canBeSimplified(this)
}

/** True when the expression is made of literals, paths and operators only, else not known (null). */
val RsExpr.isPure get() = true.takeIf {
    descendants().all { it !is RsExpr || it is RsLitExpr || it is RsPathExpr || it is RsParenExpr || it is RsUnaryExpr || it is RsBinaryExpr && it.operatorType !is AssignmentOp }
}
