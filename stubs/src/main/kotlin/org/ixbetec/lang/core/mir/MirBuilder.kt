// Stand-in for the Rust language core's MIR building: function bodies of a small subset, else Err.
package org.ixbetec.lang.core.mir

import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.mir.lldb.MirLldbCallContext
import org.ixbetec.lang.core.mir.schemas.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*
import org.ixbetec.lang.core.types.ty.TyBool
import org.ixbetec.lang.core.types.ty.TyInteger
import org.ixbetec.stdext.RsResult

private class Unsupported(val element: PsiElement) : Exception()

private fun fail(e: PsiElement): Nothing = throw Unsupported(e)

/** Every local, statement and terminator has the element it comes from as its source. */
fun getMirBodyForLldbEvaluation(owner: RsInferenceContextOwner): RsResult<MirBody, MirNotBuiltReason> = try {
    RsResult.Ok(MirBuilder(owner as? RsFunction ?: fail(owner)).body)
} catch (e: Unsupported) {
    RsResult.Err(MirNotBuiltReason("MIR is not supported for `${e.element.text.lines().first()}`"))
}

private class MirBuilder(fn: RsFunction) {
    private val locals = mutableListOf<MirLocal>()
    private val blocks = mutableListOf<MirBasicBlock>()
    private val vars = mutableMapOf<PsiElement?, MirLocal>()
    private val debugInfo = mutableListOf<MirVarDebugInfo>()
    private var cur = newBlock()
    private val unit = MirOperand.Constant(MirConstant.Value(MirConstValue.ZeroSized))
    val body: MirBody

    init {
        val ret = newLocal(fn)
        val params = (fn.valueParameterList ?: fail(fn)).also { if (it.selfParameter != null) fail(it) }.valueParameterList
        params.forEachIndexed { i, p -> bind(p.pat ?: fail(p), i + 1) }
        block(fn.block ?: fail(fn), MirPlace(ret))
        cur.terminator = MirTerminator.Return(src(fn))
        body = MirBody(locals, blocks, debugInfo, params.size)
    }

    private fun src(e: PsiElement) = MirSourceInfo(MirSpan(e))
    private fun newLocal(e: PsiElement) = MirLocal(locals.size, src(e)).also { locals += it }
    private fun newBlock() = MirBasicBlock(blocks.size).also { blocks += it }
    private fun temp(e: RsExpr) = newLocal(e).also { into(MirPlace(it), e) }
    private fun assign(dest: MirPlace, r: MirRvalue, e: PsiElement) {
        cur.statements += MirStatement.Assign(dest, r, src(e))
    }
    private fun end(t: MirTerminator<MirBasicBlock>, next: MirBasicBlock) {
        cur.terminator = t
        cur = next
    }
    private fun goto(b: MirBasicBlock, e: PsiElement, next: MirBasicBlock = b) = end(MirTerminator.Goto(b, src(e)), next)
    /** A branch on [op]: to [zero] when it is 0, else to [other]. */
    private fun switch(op: MirOperand, zero: MirBasicBlock, other: MirBasicBlock, e: PsiElement) =
        MirTerminator.SwitchInt(op, MirSwitchTargets(listOf(0L to zero), other), src(e))

    private fun bind(pat: RsPat, argumentIndex: Int?): MirLocal {
        val binding = (pat as? RsPatIdent ?: fail(pat)).patBinding
        debugInfo += MirVarDebugInfo(binding.name!!, argumentIndex)
        return newLocal(binding).also { vars[binding] = it }
    }

    private fun block(b: RsBlock, dest: MirPlace) {
        for (s in b.stmtList) when (s) {
            is RsLetDecl -> {
                val local = bind(s.pat ?: fail(s), null)
                cur.statements += MirStatement.StorageLive(local, src(s))
                into(MirPlace(local), s.expr ?: fail(s))
                cur.statements += MirStatement.FakeRead(MirPlace(local), src(s))
            }
            is RsExprStmt -> temp(s.expr)
        }
        b.expr?.let { into(dest, it) } ?: assign(dest, MirRvalue.Use(unit), b)
    }

    private fun into(dest: MirPlace, e: RsExpr) {
        when (e) {
            is RsParenExpr -> into(dest, e.expr ?: fail(e))
            is RsBlockExpr -> block(e.block, dest)
            is RsLitExpr, is RsUnitExpr, is RsPathExpr, is RsDotExpr -> assign(dest, MirRvalue.Use(operand(e)), e)
            is RsBinaryExpr -> when (val op = e.operatorType) {
                is LogicOp -> {
                    into(dest, e.left)
                    val rhs = newBlock()
                    val join = newBlock()
                    val and = op == LogicOp.AND
                    end(switch(MirOperand.Copy(dest), if (and) join else rhs, if (and) rhs else join, e), rhs)
                    into(dest, e.right ?: fail(e))
                    goto(join, e)
                }
                else -> assign(dest, MirRvalue.BinaryOpUse(when (op) {
                    is ArithmeticOp -> MirBinaryOperator.Arithmetic(op)
                    is ComparisonOp -> MirBinaryOperator.Comparison(op)
                    is EqualityOp -> MirBinaryOperator.Equality(op)
                    else -> fail(e)
                }, operand(e.left), operand(e.right ?: fail(e))), e)
            }
            is RsUnaryExpr -> assign(dest, MirRvalue.UnaryOpUse(when (e.operatorType) {
                UnaryOperator.NOT -> MirUnaryOperator.Not
                UnaryOperator.MINUS -> MirUnaryOperator.Neg
                else -> fail(e)
            }, operand(e.expr ?: fail(e))), e)
            is RsIfExpr -> {
                val then = newBlock()
                val other = newBlock()
                val join = newBlock()
                end(switch(operand(e.condition?.takeIf { it.pat == null }?.expr ?: fail(e)), other, then, e), then)
                block(e.block ?: fail(e), dest)
                goto(join, e, other)
                val elseBranch = e.elseBranch
                elseBranch?.block?.let { block(it, dest) } ?: elseBranch?.let { into(dest, it.ifExpr ?: fail(it)) }
                    ?: assign(dest, MirRvalue.Use(unit), e)
                goto(join, e)
            }
            is RsCallExpr -> {
                val callee = (e.expr as? RsPathExpr)?.path?.reference?.resolve()?.takeIf { it is RsFunction || it is RsPatBinding }
                val args = e.valueArgumentList.exprList.map { operand(it) }
                val next = newBlock()
                end(MirTerminator.Call(args, dest, next, MirLldbCallContext(callee as? RsNamedElement ?: fail(e)), src(e)), next)
            }
            is RsRetExpr -> {
                val ret = MirPlace(locals[0])
                e.expr?.let { into(ret, it) } ?: assign(ret, MirRvalue.Use(unit), e)
                end(MirTerminator.Return(src(e)), newBlock())
            }
            is RsStructLiteral -> {
                val struct = e.path.reference.resolve() as? RsStructItem ?: fail(e)
                val fields = e.structLiteralBody.structLiteralFieldList
                val decls = struct.blockFields?.namedFieldDeclList?.takeIf { it.size == fields.size } ?: fail(e)
                val operands = decls.map { d -> operand(fields.firstOrNull { it.referenceName == d.name }?.expr ?: fail(e)) }
                assign(dest, MirRvalue.Aggregate.Adt(struct, 0, operands), e)
            }
            is RsTupleExpr -> assign(dest, MirRvalue.Aggregate.Tuple(e.exprList.map { operand(it) }), e)
            is RsLambdaExpr -> assign(dest, MirRvalue.Aggregate.Closure(listOf()), e)
            else -> fail(e)
        }
    }

    private fun operand(e: RsExpr): MirOperand = when (e) {
        is RsParenExpr -> operand(e.expr ?: fail(e))
        is RsLitExpr -> MirOperand.Constant(MirConstant.Value(MirConstValue.Scalar(literal(e))))
        is RsUnitExpr -> unit
        is RsPathExpr, is RsDotExpr -> MirOperand.Copy(place(e))
        else -> MirOperand.Move(MirPlace(temp(e)))
    }

    private fun place(e: RsExpr): MirPlace = when (e) {
        is RsPathExpr -> MirPlace(vars[e.path.reference.resolve()] ?: fail(e))
        is RsDotExpr -> place(e.expr).let { MirPlace(it.local, it.projections + MirProjectionElem.Field(e.fieldLookup?.name ?: fail(e))) }
        else -> MirPlace(temp(e))
    }

    /** Booleans, and integers of any radix; an integer without a suffix is taken as i64. */
    private fun literal(e: RsLitExpr): MirScalarInt {
        val text = e.text.replace("_", "")
        if (e.kind is RsLiteralKind.Boolean) return MirScalarInt(if (text == "true") 1 else 0, TyBool)
        if (e.kind !is RsLiteralKind.Integer) fail(e)
        val radix = mapOf("0x" to 16, "0o" to 8, "0b" to 2)[text.take(2)] ?: 10
        val body = if (radix == 10) text else text.drop(2)
        val digits = body.takeWhile { Character.digit(it, radix) >= 0 }
        val suffix = body.drop(digits.length)
        return MirScalarInt(digits.toULong(radix).toLong(), if (suffix.isEmpty()) TyInteger.I64.INSTANCE else TyInteger(suffix))
    }
}
