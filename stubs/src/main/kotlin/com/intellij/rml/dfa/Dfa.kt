// Stand-in for the data-flow engine's evaluator: facts about one function in, named relations out.
package com.intellij.rml.dfa

import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.atttributes.DFATuple
import com.intellij.rml.dfa.scripts.rml.dsl.DfaAnalysisSpecification

/** The value assigned by one statement; operands of [Unary] and [Binary] are [Var]s or [Const]s. */
sealed interface DfaValue {
    /** A `Boolean` or an integer (any `Number`, read as `Long`). */
    data class Const(val value: Any) : DfaValue
    data class Var(val id: VarID) : DfaValue
    /** `op` is `!` or `-`. */
    data class Unary(val op: String, val operand: DfaValue) : DfaValue
    /** `op` is the Rust operator: `+ - * / % & | ^ << >> < <= > >= == != && ||`. */
    data class Binary(val op: String, val left: DfaValue, val right: DfaValue) : DfaValue
    /** Anything the engine does not follow (call results, parameters, ...). */
    data object Unknown : DfaValue
}

/** The fact that statement [obj] assigns [value] to [target]. */
data class DfaAssign(val obj: ObjectID, val target: VarID, val value: DfaValue)

class DfaResult(val relations: Map<String, List<DFATuple>>) {
    val alwaysTrueCondition: List<DFATuple> get() = relations["alwaysTrueCondition"].orEmpty()
    val alwaysFalseCondition: List<DFATuple> get() = relations["alwaysFalseCondition"].orEmpty()
}

class SinglePassAnalysisDescription(
    val domainTypeManager: List<String>,
    val relations: List<String>,
    val analyses: List<DfaAnalysisSpecification>
)

interface AnalysisRunner {
    fun run(spec: SinglePassAnalysisDescription, facts: List<DfaAssign>): Map<String, List<DFATuple>>
}

/** Collects the facts of one function, then runs every analysis of [spec] on them. */
class DFAEvaluator(private val spec: SinglePassAnalysisDescription, private val runner: AnalysisRunner) {
    private val facts = mutableListOf<DfaAssign>()

    fun addAssign(obj: ObjectID, target: VarID, value: DfaValue) {
        facts += DfaAssign(obj, target, value)
    }

    fun run(): DfaResult = DfaResult(runner.run(spec, facts))
}
