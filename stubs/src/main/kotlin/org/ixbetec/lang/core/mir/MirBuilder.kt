// Stand-in for the Rust language core's MIR building: function bodies of a small subset, else Err.
package org.ixbetec.lang.core.mir

import com.intellij.psi.*
import org.ixbetec.lang.core.mir.lldb.*
import org.ixbetec.lang.core.mir.schemas.*
import org.ixbetec.lang.core.mir.schemas.MirOperand.*
import org.ixbetec.lang.core.mir.schemas.MirRvalue.*
import org.ixbetec.lang.core.mir.schemas.MirTerminator.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*
import org.ixbetec.lang.core.types.ty.*
import org.ixbetec.stdext.*

fun getMirBodyForLldbEvaluation(owner: RsInferenceContextOwner): RsResult<MirBody, MirNotBuiltReason> = try {
  // Only functions without `self`, with a small subset of patterns and expressions, build here;
  // any other owner or construct throws and comes back as Err, where the language core builds MIR
  // for far more code.
  RsResult.Ok(MirBuilder(owner as? RsFunction ?: fail(owner)).body)
} catch (e: RuntimeException) {
  RsResult.Err(MirNotBuiltReason("MIR is not supported for ${e.message ?: "this code"}"))
}

private fun fail(e: PsiElement): Nothing = error("`${e.text.lines()[0]}`")

private fun <T : MirNode> T.at(e: PsiElement) = apply { source = MirSourceInfo(MirSpan(e)) }

private class MirBuilder(fn: RsFunction) {
  val locals = mutableListOf<MirLocal>()
  val blocks = mutableListOf<MirBasicBlock>()
  var cur = block()
  val unit = Constant(MirConstant.Value(MirConstValue.ZeroSized))
  val params = fn.valueParameterList!!.also { if (it.selfParameter != null) fail(it) }.valueParameterList

  init {
    local(fn)
    params.forEach { bind(it.pat) }
    block(fn.block!!, MirPlace(locals[0]))
    end(Return(), fn, cur)
  }

  val body = MirBody(locals, blocks, locals.mapNotNull { l -> (l.source.span.reference as? RsPatBinding)?.let { MirVarDebugInfo(it.name!!, l.index.takeIf { l.index <= params.size }) } }, params.size)

  fun local(e: PsiElement) = MirLocal(locals.size, MirSourceInfo(MirSpan(e))).also { locals += it }
  fun block() = MirBasicBlock(blocks.size).also { blocks += it }
  fun temp(e: RsExpr) = local(e).also { into(MirPlace(it), e) }
  fun end(t: MirTerminator<MirBasicBlock>, e: PsiElement, next: MirBasicBlock) { cur.terminator = t.at(e); cur = next }
  fun assign(dest: MirPlace, r: MirRvalue, e: PsiElement) = cur.statements.add(MirStatement.Assign(dest, r).at(e))
  fun value(dest: MirPlace, e: RsExpr?, at: PsiElement) = e?.let { into(dest, it) } ?: assign(dest, Use(unit), at)

  fun branch(c: MirOperand, e: PsiElement, yes: () -> Unit, no: () -> Unit) {
    val (then, other, join) = List(3) { block() }
    end(SwitchInt(c, MirSwitchTargets(listOf(0L to other), then)), e, then)
    yes()
    end(Goto(join), e, other)
    no()
    end(Goto(join), e, join)
  }

  fun bind(pat: RsPat?) = MirPlace(local((pat as? RsPatIdent ?: fail(pat!!)).patBinding))

  fun block(b: RsBlock, dest: MirPlace) {
    for (s in b.stmtList) when (s) {
      is RsLetDecl -> into(bind(s.pat), s.expr!!)
      is RsExprStmt -> temp(s.expr)
    }
    value(dest, b.expr, b)
  }

  fun into(dest: MirPlace, e: RsExpr) {
    val rvalue = when (e) {
      is RsParenExpr -> return into(dest, e.expr!!)
      is RsBlockExpr -> return block(e.block, dest)
      is RsLitExpr, is RsUnitExpr, is RsPathExpr, is RsDotExpr -> Use(operand(e))
      is RsBinaryExpr -> when (val op = e.operatorType) {
        is LogicOp -> {
          into(dest, e.left)
          val right = { into(dest, e.right!!) }
          return if (op == LogicOp.AND) branch(Copy(dest), e, right) {} else branch(Copy(dest), e, {}, right)
        }
        is ArithmeticOp -> MirBinaryOperator.Arithmetic(op)
        is ComparisonOp -> MirBinaryOperator.Comparison(op)
        is EqualityOp -> MirBinaryOperator.Equality(op)
        else -> fail(e)
      }.let { BinaryOpUse(it, operand(e.left), operand(e.right!!)) }
      is RsUnaryExpr -> UnaryOpUse(when (e.operatorType) {
        UnaryOperator.NOT -> MirUnaryOperator.Not
        UnaryOperator.MINUS -> MirUnaryOperator.Neg
        else -> fail(e)
      }, operand(e.expr!!))
      is RsIfExpr -> return branch(operand(e.condition!!.takeIf { it.pat == null }?.expr ?: fail(e)), e, { block(e.block!!, dest) }) {
        e.elseBranch?.let { it.block?.let { b -> block(b, dest) } ?: into(dest, it.ifExpr!!) } ?: value(dest, null, e)
      }
      is RsCallExpr -> {
        val callee = ((e.expr as? RsPathExpr)?.path?.reference?.resolve() as? RsNamedElement)?.takeIf { it is RsFunction || it is RsPatBinding }
        return block().let { end(Call(e.valueArgumentList.exprList.map(::operand), dest, it, MirLldbCallContext(callee ?: fail(e))), e, it) }
      }
      is RsRetExpr -> return value(MirPlace(locals[0]), e.expr, e).let { end(Return(), e, block()) }
      is RsStructLiteral -> {
        val struct = e.path.reference.resolve() as? RsStructItem ?: fail(e)
        val fields = e.structLiteralBody.structLiteralFieldList.associate { it.referenceName to it.expr!! }
        Aggregate.Adt(struct, 0, struct.blockFields!!.namedFieldDeclList.map { operand(fields[it.name]!!) })
      }
      is RsTupleExpr -> Aggregate.Tuple(e.exprList.map(::operand))
      is RsLambdaExpr -> Aggregate.Closure(listOf())
      else -> fail(e)
    }
    assign(dest, rvalue, e)
  }

  /**
   * Literals are only `true`, `false` and decimal integers; an unsuffixed integer is typed i64
   * here, not by inference as in the language core, and other literals fail.
   */
  fun operand(e: RsExpr): MirOperand = when (e) {
    is RsLitExpr -> Constant(MirConstant.Value(MirConstValue.Scalar(e.text.toBooleanStrictOrNull()?.let { MirScalarInt(if (it) 1 else 0, TyBool) }
      ?: Regex("(\\d+)([iu]\\w+)?").matchEntire(e.text.replace("_", ""))?.destructured?.let { (n, t) -> MirScalarInt(n.toLong(), TyInteger(t.ifEmpty { "i64" })) } ?: fail(e))))
    is RsUnitExpr -> unit
    is RsPathExpr, is RsDotExpr -> Copy(place(e))
    else -> Move(MirPlace(temp(e)))
  }

  fun place(e: RsExpr): MirPlace = when (e) {
    is RsPathExpr -> MirPlace(locals.find { it.source.span.reference == e.path.reference.resolve() } ?: fail(e))
    is RsDotExpr -> place(e.expr).let { MirPlace(it.local, it.projections + MirProjectionElem.Field(e.fieldLookup!!.name)) }
    else -> MirPlace(temp(e))
  }
}
