package com.jetbrains.rust.dfa

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.*
import com.intellij.rml.dfa.api.ir.ast.*
import com.intellij.rml.dfa.api.rml.analyses.ConstantConditionAnalysis
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.ide.AnalysisRunnerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DfaFoldingTest {
    @Test
    fun `a condition is constant only when every assignment it reads agrees`() {
        val dfa = DFAEvaluator(SinglePassAnalysisDescription(listOf(), listOf(), listOf(ConstantConditionAnalysis())), AnalysisRunnerImpl(Project(null)))
        fun v(name: String) = VarID(Attribute(name))
        fun assign(id: String, value: Any?, target: String = id) = dfa.addAssign(ObjectID(Attribute(id)), v(target), value)
        // `a` gets the same value twice
        assign("a", 5L)
        assign("a2", 5L, "a")
        assign("n", DfaOp("+", v("a"), 1L))
        assign("c", DfaOp(">", v("a"), 3L))
        assign("d", DfaOp("!=", v("n"), 6L))
        // `b` gets two different values, `x` none (a parameter), `y` an unknown one (a call result)
        assign("b1", 1L, "b")
        assign("b2", 2L, "b")
        assign("y", null)
        assign("e", DfaOp("<", v("b"), 0L))
        assign("f", DfaOp(">", v("x"), 0L))
        assign("g", DfaOp("==", v("y"), 0L))
        val relations = dfa.run().mapValues { (_, tuples) -> tuples.map { it.attributes[0].key } }
        assertEquals(mapOf("alwaysTrueCondition" to listOf("c"), "alwaysFalseCondition" to listOf("d")), relations)
    }
}
