package org.ixbetec.lang.core.mir.schemas

import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.mir.lldb.MirLldbCallContext
import org.ixbetec.lang.core.psi.ext.ArithmeticOp
import org.ixbetec.lang.core.psi.ext.ComparisonOp
import org.ixbetec.lang.core.psi.ext.EqualityOp
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement
import org.ixbetec.lang.core.types.consts.Const
import org.ixbetec.lang.core.types.ty.Ty

class MirSpan(val reference: PsiElement?)

/** Where a local, statement or terminator comes from in the source. */
class MirSourceInfo(val span: MirSpan, val adjustedSpan: MirSpan = span)

/** Local 0 is the return place, then come the [args]. */
class MirBody(val localDecls: List<MirLocal>, val basicBlocks: List<MirBasicBlock>, val varDebugInfo: List<MirVarDebugInfo>, argCount: Int) {
    val returnLocal: MirLocal get() = localDecls[0]
    val args: List<MirLocal> = localDecls.subList(1, argCount + 1)
}

class MirLocal(val index: Int, val source: MirSourceInfo) {
    override fun toString() = "_$index"
}

/** A named variable; [argumentIndex] is set for parameters, from 1. */
class MirVarDebugInfo(val name: String, val argumentIndex: Int?)

class MirBasicBlock(val index: Int) {
    val statements = mutableListOf<MirStatement>()
    lateinit var terminator: MirTerminator<MirBasicBlock>
    override fun toString() = "bb$index"
}

sealed class MirStatement(val source: MirSourceInfo, private val text: String) {
    override fun toString() = text
    class Assign(val place: MirPlace, val rvalue: MirRvalue, source: MirSourceInfo) : MirStatement(source, "$place = $rvalue")
    class FakeRead(val place: MirPlace, source: MirSourceInfo) : MirStatement(source, "FakeRead($place)")
    class PlaceMention(val place: MirPlace, source: MirSourceInfo) : MirStatement(source, "PlaceMention($place)")
    class StorageDead(val local: MirLocal, source: MirSourceInfo) : MirStatement(source, "StorageDead($local)")
    class StorageLive(val local: MirLocal, source: MirSourceInfo) : MirStatement(source, "StorageLive($local)")
    class Uncontrolled(source: MirSourceInfo) : MirStatement(source, "Uncontrolled")
    class UncontrolledAll(source: MirSourceInfo) : MirStatement(source, "UncontrolledAll")
}

sealed class MirTerminator<out BB>(val source: MirSourceInfo, private val text: String) {
    override fun toString() = text
    class Assert<BB>(val cond: MirOperand, val expected: Boolean, val target: BB, source: MirSourceInfo) :
        MirTerminator<BB>(source, "assert($cond == $expected) -> $target")
    class Call<BB>(val args: List<MirOperand>, val destination: MirPlace, val target: BB?, val lldbContext: MirLldbCallContext?, source: MirSourceInfo) :
        MirTerminator<BB>(source, "$destination = ${lldbContext?.callee?.name}(${args.joinToString()}) -> $target")
    class Drop<BB>(val place: MirPlace, val target: BB, source: MirSourceInfo) : MirTerminator<BB>(source, "drop($place) -> $target")
    class FalseEdge<BB>(val realTarget: BB, val imaginaryTarget: BB, source: MirSourceInfo) : MirTerminator<BB>(source, "falseEdge -> $realTarget")
    class FalseUnwind<BB>(val realTarget: BB, source: MirSourceInfo) : MirTerminator<BB>(source, "falseUnwind -> $realTarget")
    class Goto<BB>(val target: BB, source: MirSourceInfo) : MirTerminator<BB>(source, "goto -> $target")
    class Resume(source: MirSourceInfo) : MirTerminator<Nothing>(source, "resume")
    class Return(source: MirSourceInfo) : MirTerminator<Nothing>(source, "return")
    class SwitchInt<BB>(val discriminant: MirOperand, val targets: MirSwitchTargets<BB>, source: MirSourceInfo) :
        MirTerminator<BB>(source, "switchInt($discriminant) -> $targets")
    class Unreachable(source: MirSourceInfo) : MirTerminator<Nothing>(source, "unreachable")
}

/** The branches of a switch by value, and where every other value goes. */
class MirSwitchTargets<out BB>(branches: List<Pair<Long, BB>>, val otherwise: BB) : List<Pair<Long, BB>> by branches {
    override fun toString() = map { "${it.first}: ${it.second}" }.plus("otherwise: $otherwise").toString()
}

class MirPlace(val local: MirLocal, val projections: List<MirProjectionElem<Ty>> = listOf()) {
    override fun toString() = "$local" + projections.joinToString("") { ".$it" }
}

sealed class MirProjectionElem<out T> {
    data object Deref : MirProjectionElem<Nothing>()
    data object ConstantIndex : MirProjectionElem<Nothing>()
    data class Downcast(val variantIndex: Int) : MirProjectionElem<Nothing>()
    class Field(val fieldName: String?) : MirProjectionElem<Nothing>() {
        override fun toString() = "$fieldName"
    }
    data class Index(val index: MirLocal) : MirProjectionElem<Nothing>()
    data object Subslice : MirProjectionElem<Nothing>()
}

sealed class MirOperand(private val kind: String, private val value: Any) {
    override fun toString() = "$kind $value"
    class Constant(val constant: MirConstant) : MirOperand("const", constant)
    class Copy(val place: MirPlace) : MirOperand("copy", place)
    class Move(val place: MirPlace) : MirOperand("move", place)
}

sealed class MirConstant {
    data class Value(val constValue: MirConstValue) : MirConstant() {
        override fun toString() = "$constValue"
    }
}

sealed class MirConstValue {
    data class Scalar(val value: MirScalarInt) : MirConstValue() {
        override fun toString() = "$value"
    }
    data object ZeroSized : MirConstValue()
}

/** An integer or bool scalar of a primitive type. */
class MirScalarInt(val data: Long, val ty: Ty) {
    fun tryToInt(): MirScalarInt? = this
    override fun toString() = "${data}_$ty"
}

sealed class MirRvalue {
    data object AddressOf : MirRvalue()
    sealed class Aggregate(val operands: List<MirOperand>) : MirRvalue() {
        override fun toString() = "${javaClass.simpleName}$operands"
        class Array(operands: List<MirOperand>) : Aggregate(operands)
        class Tuple(operands: List<MirOperand>) : Aggregate(operands)
        class Adt(val definition: RsStructOrEnumItemElement, val variantIndex: Int, operands: List<MirOperand>) : Aggregate(operands)
        class Closure(operands: List<MirOperand>) : Aggregate(operands)
    }
    data class BinaryOpUse(val op: MirBinaryOperator, val left: MirOperand, val right: MirOperand) : MirRvalue()
    data class Cast(val operand: MirOperand, val ty: Ty) : MirRvalue()
    data class CheckedBinaryOpUse(val op: MirBinaryOperator, val left: MirOperand, val right: MirOperand) : MirRvalue()
    data object CopyForDeref : MirRvalue()
    data class Discriminant(val place: MirPlace) : MirRvalue()
    data class Len(val place: MirPlace) : MirRvalue()
    data object NullaryOpUse : MirRvalue()
    data class Ref(val place: MirPlace) : MirRvalue()
    data class Repeat(val operand: MirOperand, val count: Const) : MirRvalue()
    data object SubstitutesUse : MirRvalue()
    data object ThreadLocalRef : MirRvalue()
    data class UnaryOpUse(val op: MirUnaryOperator, val operand: MirOperand) : MirRvalue()
    data class Use(val operand: MirOperand) : MirRvalue()
}

sealed class MirBinaryOperator {
    data class Arithmetic(val op: ArithmeticOp) : MirBinaryOperator()
    data class Comparison(val op: ComparisonOp) : MirBinaryOperator()
    data class Equality(val op: EqualityOp) : MirBinaryOperator()
    data object Offset : MirBinaryOperator()
}

enum class MirUnaryOperator { Neg, Not, PtrMetadata }
