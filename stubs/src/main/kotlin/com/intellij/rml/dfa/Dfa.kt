// Stand-in for the data-flow engine's evaluator: facts in, named relations out.
package com.intellij.rml.dfa

import com.intellij.rml.dfa.api.ir.ast.*
import com.intellij.rml.dfa.scripts.rml.dsl.*

class DfaOp(val op: String, vararg val args: Any?)

class DfaAssign(val obj: ObjectID, val target: VarID, val value: Any?)

class SinglePassAnalysisDescription(domainTypeManager: List<String>, relations: List<String>, val analyses: List<DfaAnalysisSpecification>)

interface AnalysisRunner {
  fun run(spec: SinglePassAnalysisDescription, facts: List<DfaAssign>) = spec.analyses.flatMap { it.run(facts).toList() }.toMap()
}

class DFAEvaluator(private val spec: SinglePassAnalysisDescription, private val runner: AnalysisRunner) {
  private val facts = mutableListOf<DfaAssign>()

  fun addAssign(obj: ObjectID, target: VarID, value: Any?) = facts.add(DfaAssign(obj, target, value))

  fun run() = runner.run(spec, facts)
}
