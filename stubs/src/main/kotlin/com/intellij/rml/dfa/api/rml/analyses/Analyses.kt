// Stand-in for the engine's analyses: only the constant-condition one computes anything here.
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.DfaAssign
import com.intellij.rml.dfa.DfaValue
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification

class InitialAnalysis : DfaAnalysisSpecification()
class PreludeAnalysis : DfaAnalysisSpecification()
class VarLeakAnalysis : DfaAnalysisSpecification()
class MayPointsToAnalysis : DfaAnalysisSpecification()
class AliasAnalysis : DfaAnalysisSpecification()

/**
 * Folds constants over the assignments to a fixpoint: a variable is constant when all its
 * assignments fold to the same value; one unknown value, or none at all, makes it unknown.
 * Reports each assignment of an operation whose value folds to a bool.
 */
class ConstantConditionAnalysis : DfaAnalysisSpecification() {
    override fun run(facts: List<DfaAssign>): Map<String, List<DFATuple>> {
        val byTarget = facts.groupBy { it.target }
        // No entry yet: not known so far; Unknown: not a constant.
        val env = HashMap<VarID, Any>()
        fun eval(v: DfaValue): Any? = when (v) {
            is DfaValue.Const -> (v.value as? Number)?.toLong() ?: v.value
            is DfaValue.Var -> if (v.id in byTarget) env[v.id] else DfaValue.Unknown
            DfaValue.Unknown -> v
            is DfaValue.Unary -> eval(v.operand)?.let { if (it == DfaValue.Unknown) it else unary(v.op, it) }
            is DfaValue.Binary -> {
                val l = eval(v.left)
                val r = eval(v.right)
                if (l == null || r == null) null
                else if (l == DfaValue.Unknown || r == DfaValue.Unknown) DfaValue.Unknown else binary(v.op, l, r)
            }
        }
        do {
            var changed = false
            for ((target, assigns) in byTarget) {
                val values = assigns.mapNotNull { eval(it.value) }.distinct()
                val value = values.singleOrNull() ?: if (values.isEmpty()) continue else DfaValue.Unknown
                if (env.put(target, value) != value) changed = true
            }
        } while (changed)
        val folded = facts.filter { it.value is DfaValue.Unary || it.value is DfaValue.Binary }
            .groupBy({ eval(it.value) }, { DFATuple(listOf(it.obj.attribute)) })
        return mapOf("alwaysTrueCondition" to folded[true].orEmpty(), "alwaysFalseCondition" to folded[false].orEmpty())
    }

    private fun unary(op: String, x: Any): Any = when {
        op == "!" && x is Boolean -> !x
        op == "!" && x is Long -> x.inv()
        op == "-" && x is Long -> -x
        else -> DfaValue.Unknown
    }

    @Suppress("UNCHECKED_CAST")
    private fun binary(op: String, l: Any, r: Any): Any {
        if (l.javaClass != r.javaClass) return DfaValue.Unknown
        val cmp = (l as Comparable<Any>).compareTo(r)
        when (op) {
            "==" -> return cmp == 0
            "!=" -> return cmp != 0
            "<" -> return cmp < 0
            "<=" -> return cmp <= 0
            ">" -> return cmp > 0
            ">=" -> return cmp >= 0
        }
        if (l is Boolean) return when (op) {
            "&&", "&" -> l && r as Boolean
            "||", "|" -> l || r as Boolean
            "^" -> l != r
            else -> DfaValue.Unknown
        }
        val a = l as Long
        val b = r as Long
        return when (op) {
            "+" -> a + b
            "-" -> a - b
            "*" -> a * b
            "/" -> if (b == 0L) DfaValue.Unknown else a / b
            "%" -> if (b == 0L) DfaValue.Unknown else a % b
            "&" -> a and b
            "|" -> a or b
            "^" -> a xor b
            "<<" -> a shl b.toInt()
            ">>" -> a shr b.toInt()
            else -> DfaValue.Unknown
        }
    }
}
