/*
 * Models a function body in MIR form before its conversion for the debugger. A body owns its
 * locals, basic blocks and variable debug info. Each block holds a mutable statement list and a
 * terminator set after construction, and every statement and terminator carries source info set
 * later. Terminators point at blocks directly, not by index, and a call carries the context that
 * decides inlining. Many variants hold no data and only mark a kind of node.
 */
package org.ixbetec.lang.core.mir.schemas

import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.mir.lldb.MirLldbCallContext
import org.ixbetec.lang.core.psi.ext.*
import org.ixbetec.lang.core.types.consts.Const
import org.ixbetec.lang.core.types.ty.Ty

/**
 * reference is nullable, for nodes with no source element.
 */
class MirSpan(val reference: PsiElement?)
/**
 * Without a second argument, adjustedSpan is the same span.
 */
class MirSourceInfo(val span: MirSpan, val adjustedSpan: MirSpan = span)

/**
 * Local 0 is the return place and locals 1..argCount are the arguments, so localDecls needs at
 * least argCount + 1 entries; with argCount 2, args are locals 1 and 2.
 */
class MirBody(val localDecls: List<MirLocal>, val basicBlocks: List<MirBasicBlock>, val varDebugInfo: List<MirVarDebugInfo>, argCount: Int) {
    val returnLocal = localDecls[0]
    val args = localDecls.subList(1, argCount + 1)
}

class MirLocal(val index: Int, val source: MirSourceInfo)
class MirVarDebugInfo(val name: String, val argumentIndex: Int?)

/**
 * The adapter test appends to and replaces statements from a verifier; terminator must be assigned
 * before it is read, or lateinit throws.
 */
class MirBasicBlock(val index: Int) {
    val statements = mutableListOf<MirStatement>()
    lateinit var terminator: MirTerminator<MirBasicBlock>
}

/** A statement or terminator with the source element it comes from. */
abstract class MirNode {
    /**
     * Reading source before it is set throws UninitializedPropertyAccessException.
     */
    lateinit var source: MirSourceInfo
}

/**
 * Only Assign carries data. The adapter test expects StorageLive, StorageDead, FakeRead and
 * PlaceMention to be dropped on conversion, and Uncontrolled or UncontrolledAll to make it fail.
 */
sealed class MirStatement : MirNode() {
    class Assign(val place: MirPlace, val rvalue: MirRvalue) : MirStatement()
    class FakeRead : MirStatement()
    class PlaceMention : MirStatement()
    class StorageDead : MirStatement()
    class StorageLive : MirStatement()
    class Uncontrolled : MirStatement()
    class UncontrolledAll : MirStatement()
}

/**
 * The aliases keep each terminator declaration on one line; T fixes the block type to
 * MirBasicBlock.
 */
private typealias B = MirBasicBlock
private typealias T = MirTerminator<B>

/**
 * Every subclass extends MirTerminator<MirBasicBlock>, so targets are MirBasicBlock objects
 * whatever BB says.
 */
sealed class MirTerminator<out BB> : MirNode() {
    class Assert(val cond: MirOperand, val expected: Boolean, val target: B) : T()
    // Both target and lldbContext may be null; lldbContext gives an inlining entry only for a
    // function callee.
    class Call(val args: List<MirOperand>, val destination: MirPlace, val target: B?, val lldbContext: MirLldbCallContext?) : T()
    class Drop(val target: B) : T()
    class FalseEdge(val realTarget: B) : T()
    class FalseUnwind(val realTarget: B) : T()
    class Goto(val target: B) : T()
    class Resume : T()
    class Return : T()
    class SwitchInt(val discriminant: MirOperand, val targets: MirSwitchTargets<B>) : T()
    class Unreachable : T()
}

/**
 * Iteration yields only the (value, block) branches, delegated to the list; otherwise stays
 * outside it.
 */
class MirSwitchTargets<out BB>(branches: List<Pair<Long, BB>>, val otherwise: BB) : Iterable<Pair<Long, BB>> by branches

/**
 * An empty projection list means the local itself.
 */
class MirPlace(val local: MirLocal, val projections: List<MirProjectionElem<Ty>> = listOf())

/**
 * Each element extends MirProjectionElem<Nothing>, and out variance lets it sit in a
 * MirProjectionElem<Ty> list.
 */
sealed class MirProjectionElem<out T> {
    object Deref : MirProjectionElem<Nothing>()
    object ConstantIndex : MirProjectionElem<Nothing>()
    class Downcast(val variantIndex: Int) : MirProjectionElem<Nothing>()
    /**
     * fieldName is nullable, while the bridge's Field needs a String.
     */
    class Field(val fieldName: String?) : MirProjectionElem<Nothing>()
    class Index(val index: MirLocal) : MirProjectionElem<Nothing>()
    object Subslice : MirProjectionElem<Nothing>()
}

sealed class MirOperand {
    class Constant(val constant: MirConstant) : MirOperand()
    class Copy(val place: MirPlace) : MirOperand()
    class Move(val place: MirPlace) : MirOperand()
}

sealed class MirConstant {
    class Value(val constValue: MirConstValue) : MirConstant()
}

sealed class MirConstValue {
    class Scalar(val value: MirScalarInt) : MirConstValue()
    object ZeroSized : MirConstValue()
}

/**
 * data is the value as a Long, paired with the type it belongs to.
 */
class MirScalarInt(val data: Long, val ty: Ty) {
    /**
     * Returns the same instance and never null.
     */
    fun tryToInt(): MirScalarInt? = this
}

sealed class MirRvalue {
    object AddressOf : MirRvalue()
    /**
     * The base holds the operands for all four kinds.
     */
    sealed class Aggregate(val operands: List<MirOperand>) : MirRvalue() {
        class Array(operands: List<MirOperand>) : Aggregate(operands)
        class Tuple(operands: List<MirOperand>) : Aggregate(operands)
        class Adt(val definition: RsStructOrEnumItemElement, val variantIndex: Int, operands: List<MirOperand>) : Aggregate(operands)
        class Closure(operands: List<MirOperand>) : Aggregate(operands)
    }
    class BinaryOpUse(val op: MirBinaryOperator, val left: MirOperand, val right: MirOperand) : MirRvalue()
    class Cast(val operand: MirOperand, val ty: Ty) : MirRvalue()
    /**
     * Holds the same fields as BinaryOpUse; the adapter test swaps one for the other and expects
     * withOverflowFlag=true in the bridge.
     */
    class CheckedBinaryOpUse(val op: MirBinaryOperator, val left: MirOperand, val right: MirOperand) : MirRvalue()
    object CopyForDeref : MirRvalue()
    class Discriminant(val place: MirPlace) : MirRvalue()
    object Len : MirRvalue()
    object NullaryOpUse : MirRvalue()
    class Ref(val place: MirPlace) : MirRvalue()
    /**
     * count is a Const, unlike the bridge's Long count.
     */
    class Repeat(val operand: MirOperand, val count: Const) : MirRvalue()
    object SubstitutesUse : MirRvalue()
    object ThreadLocalRef : MirRvalue()
    class UnaryOpUse(val op: MirUnaryOperator, val operand: MirOperand) : MirRvalue()
    class Use(val operand: MirOperand) : MirRvalue()
}

/**
 * Arithmetic, Comparison and Equality wrap an op enum; Offset holds none.
 */
sealed class MirBinaryOperator {
    class Arithmetic(val op: ArithmeticOp) : MirBinaryOperator()
    class Comparison(val op: ComparisonOp) : MirBinaryOperator()
    class Equality(val op: EqualityOp) : MirBinaryOperator()
    object Offset : MirBinaryOperator()
}

enum class MirUnaryOperator { Neg, Not, PtrMetadata }
