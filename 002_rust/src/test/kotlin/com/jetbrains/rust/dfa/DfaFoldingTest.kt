package com.jetbrains.rust.dfa

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.DFAEvaluator
import com.intellij.rml.dfa.DfaValue
import com.intellij.rml.dfa.DfaValue.Binary
import com.intellij.rml.dfa.DfaValue.Const
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.api.rml.analyses.ConstantConditionAnalysis
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.ide.AnalysisRunnerImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DfaFoldingTest {
    private fun v(name: String) = DfaValue.Var(VarID(Attribute(name)))

    @Test
    fun `a condition is constant only when every assignment it reads agrees`() {
        val spec = SinglePassAnalysisDescription(emptyList(), emptyList(), listOf(ConstantConditionAnalysis()))
        val dfa = DFAEvaluator(spec, AnalysisRunnerImpl(Project(null)))
        fun assign(id: String, value: DfaValue, target: String = id) = dfa.addAssign(ObjectID(Attribute(id)), v(target).id, value)
        assign("a", Const(5))
        assign("n", Binary("+", v("a"), Const(1)))
        assign("c", Binary(">", v("a"), Const(3)))
        assign("d", Binary("!=", v("n"), Const(6)))
        // `b` gets two different values, `x` none (a parameter), `y` an unknown one (a call result)
        assign("b1", Const(1), "b")
        assign("b2", Const(2), "b")
        assign("y", DfaValue.Unknown)
        assign("e", Binary("<", v("b"), Const(0)))
        assign("f", Binary(">", v("x"), Const(0)))
        assign("g", Binary("==", v("y"), Const(0)))
        val result = dfa.run()
        assertEquals(listOf("c"), result.alwaysTrueCondition.map { it.attributes[0].key })
        assertEquals(listOf("d"), result.alwaysFalseCondition.map { it.attributes[0].key })
    }
}
