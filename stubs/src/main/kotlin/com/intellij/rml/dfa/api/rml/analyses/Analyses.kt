// Stand-in for the engine's analyses (only constant conditions are computed).
package com.intellij.rml.dfa.api.rml.analyses

import com.intellij.rml.dfa.*
import com.intellij.rml.dfa.api.ir.ast.*
import com.intellij.rml.dfa.atttributes.*
import com.intellij.rml.dfa.scripts.rml.dsl.*

class InitialAnalysis : DfaAnalysisSpecification
class PreludeAnalysis : DfaAnalysisSpecification
class VarLeakAnalysis : DfaAnalysisSpecification
class MayPointsToAnalysis : DfaAnalysisSpecification
class AliasAnalysis : DfaAnalysisSpecification

class ConstantConditionAnalysis : DfaAnalysisSpecification {
  override fun run(facts: List<DfaAssign>): Map<String, List<DFATuple>> {
    val env = HashMap<VarID, Any?>()
    fun eval(v: Any?): Any? = when (v) {
      is VarID -> env[v]
      is DfaOp -> fold(v.op, v.args.map(::eval))
      else -> v
    }
    do {
      val changed = facts.groupBy { it.target }.count { (target, assigns) ->
        assigns.map { eval(it.value) }.distinct().singleOrNull().let { env.put(target, it) != it }
      }
    } while (changed > 0)
    val folded = facts.filter { it.value is DfaOp }.groupBy({ eval(it.value) }, { DFATuple(listOf(it.obj.attribute)) })
    return mapOf("alwaysTrueCondition" to folded[true].orEmpty(), "alwaysFalseCondition" to folded[false].orEmpty())
  }

  @Suppress("UNCHECKED_CAST")
  private fun fold(op: String, args: List<Any?>) = runCatching {
    val l = args[0]
    val r = args.getOrElse(1) { return@runCatching if (op == "-") -(l as Long) else if (l is Boolean) !l else (l as Long).inv() }
    val c = (args[0] as Comparable<Any>).compareTo(r!!)
    when (op) {
      "==" -> c == 0; "!=" -> c != 0; "<" -> c < 0; "<=" -> c <= 0; ">" -> c > 0; ">=" -> c >= 0
      else -> if (l is Boolean) when (op) { "&" -> l and r as Boolean; "|" -> l or r as Boolean; "^" -> c != 0; else -> error(op) } else {
        l as Long; r as Long
        when (op) {
          "+" -> l + r; "-" -> l - r; "*" -> l * r; "/" -> l / r; "%" -> l % r; "&" -> l and r; "|" -> l or r; "^" -> l xor r
          "<<" -> l shl r.toInt(); ">>" -> l shr r.toInt(); else -> error(op)
        }
      }
    }
  }.getOrNull()
}
