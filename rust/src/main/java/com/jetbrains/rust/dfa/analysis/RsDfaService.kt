/*
 * Runs a data-flow evaluator on one Rust function. Each MIR assignment becomes an evaluator
 * assignment of a literal, a variable ID or an operator term to a local's variable ID, keyed by an
 * object ID from an RsPsiMapper. The evaluator's alwaysTrueCondition and alwaysFalseCondition
 * tuples are returned together with that mapper.
 */
package com.jetbrains.rust.dfa.analysis

import com.intellij.rml.dfa.*
import com.intellij.rml.dfa.atttributes.DFATuple
import org.ixbetec.lang.core.mir.getMirBodyForLldbEvaluation
import org.ixbetec.lang.core.mir.schemas.*
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.types.ty.TyBool
import org.ixbetec.stdext.RsResult

class RsDfaFunctionAnalysisResult(val psiMapper: RsPsiMapper, val alwaysTrueCondition: List<DFATuple>, val alwaysFalseCondition: List<DFATuple>)

object RsDfaService {
    /** Feeds the assignments of [fn]'s MIR to [evaluator] and runs it; null when no MIR can be built. */
    fun runDfaForFunction(fn: RsFunction, evaluator: DFAEvaluator): RsDfaFunctionAnalysisResult? {
        val body = (getMirBodyForLldbEvaluation(fn) as? RsResult.Ok)?.ok ?: return null
        val mapper = RsPsiMapper()
        // There is one ID per local declaration, in order, so a local's index picks its ID.
        val vars = body.localDecls.map(mapper::newVarID)
        // A bool scalar becomes true or false by data != 0, and other scalars stay as raw data; a
        // place with projections gives null, as do non-scalar constant values.
        fun value(o: MirOperand): Any? = when (o) {
            is MirOperand.Constant -> ((o.constant as MirConstant.Value).constValue as? MirConstValue.Scalar)?.value?.run { if (ty == TyBool) data != 0L else data }
            is MirOperand.Copy -> vars[o.place.local.index].takeIf { o.place.projections.isEmpty() }
            is MirOperand.Move -> value(MirOperand.Copy(o.place))
        }
        // For _3 = Gt(_1, const 3) this gives DfaOp(sign, ID of _1, 3); other rvalues and other
        // operator kinds give null.
        fun rvalue(r: MirRvalue): Any? = when (r) {
            is MirRvalue.Use -> value(r.operand)
            is MirRvalue.UnaryOpUse -> DfaOp(if (r.op == MirUnaryOperator.Not) "!" else "-", value(r.operand))
            is MirRvalue.BinaryOpUse -> when (val op = r.op) {
                is MirBinaryOperator.Arithmetic -> op.op.sign
                is MirBinaryOperator.Comparison -> op.op.sign
                is MirBinaryOperator.Equality -> op.op.sign
                else -> null
            }?.let { DfaOp(it, value(r.left), value(r.right)) }
            else -> null
        }
        // A call's destination is assigned null after the statements of its block, so a call
        // result never gets a value.
        for (b in body.basicBlocks) {
            for (s in b.statements) if (s is MirStatement.Assign) evaluator.addAssign(mapper.newObjectID(s), vars[s.place.local.index], rvalue(s.rvalue))
            (b.terminator as? MirTerminator.Call)?.let { evaluator.addAssign(mapper.newObjectID(it), vars[it.destination.local.index], null) }
        }
        // Keys missing from the evaluator's result become empty lists.
        return evaluator.run().let { RsDfaFunctionAnalysisResult(mapper, it["alwaysTrueCondition"].orEmpty(), it["alwaysFalseCondition"].orEmpty()) }
    }
}
