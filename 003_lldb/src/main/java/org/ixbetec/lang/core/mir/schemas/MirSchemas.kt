package org.ixbetec.lang.core.mir.schemas

import com.intellij.psi.PsiElement
import org.ixbetec.lang.core.mir.lldb.MirLldbCallContext
import org.ixbetec.lang.core.psi.ext.*
import org.ixbetec.lang.core.types.consts.Const
import org.ixbetec.lang.core.types.ty.Ty

class MirSpan(val reference: PsiElement?)

class MirSourceInfo(val span: MirSpan, val adjustedSpan: MirSpan = span)

class MirBody(val localDecls: List<MirLocal>, val basicBlocks: List<MirBasicBlock>, val varDebugInfo: List<MirVarDebugInfo>, argCount: Int) {
    val returnLocal = localDecls[0]
    val args = localDecls.subList(1, argCount + 1)
}

class MirLocal(val index: Int, val source: MirSourceInfo) {
    override fun toString() = "_$index"
}

class MirVarDebugInfo(val name: String, val argumentIndex: Int?)

class MirBasicBlock(val index: Int, val statements: MutableList<MirStatement> = mutableListOf()) {
    lateinit var terminator: MirTerminator<MirBasicBlock>
    override fun toString() = "bb$index"
}

/** A statement or terminator, read as `Assign(_2, Use(operand=Copy(place=_1)))`. */
abstract class MirNode {
    lateinit var source: MirSourceInfo
    override fun toString() = javaClass.simpleName +
        javaClass.declaredFields.joinToString(", ", "(", ")") { it.isAccessible = true; "${it.get(this)}" }
}

sealed class MirStatement : MirNode() {
    class Assign(val place: MirPlace, val rvalue: MirRvalue) : MirStatement()
    class FakeRead : MirStatement()
    class PlaceMention : MirStatement()
    class StorageDead : MirStatement()
    class StorageLive : MirStatement()
    class Uncontrolled : MirStatement()
    class UncontrolledAll : MirStatement()
}

sealed class MirTerminator<out BB> : MirNode() {
    class Assert<BB>(val cond: MirOperand, val expected: Boolean, val target: BB) : MirTerminator<BB>()
    class Call<BB>(val args: List<MirOperand>, val destination: MirPlace, val target: BB?, val lldbContext: MirLldbCallContext?) : MirTerminator<BB>()
    class Drop<BB>(val target: BB) : MirTerminator<BB>()
    class FalseEdge<BB>(val realTarget: BB) : MirTerminator<BB>()
    class FalseUnwind<BB>(val realTarget: BB) : MirTerminator<BB>()
    class Goto<BB>(val target: BB) : MirTerminator<BB>()
    class Resume : MirTerminator<Nothing>()
    class Return : MirTerminator<Nothing>()
    class SwitchInt<BB>(val discriminant: MirOperand, val targets: MirSwitchTargets<BB>) : MirTerminator<BB>()
    class Unreachable : MirTerminator<Nothing>()
}

data class MirSwitchTargets<out BB>(val branches: List<Pair<Long, BB>>, val otherwise: BB) : Iterable<Pair<Long, BB>> by branches

class MirPlace(val local: MirLocal, val projections: List<MirProjectionElem<Ty>> = listOf()) {
    override fun toString() = "$local" + projections.joinToString("") { ".$it" }
}

sealed class MirProjectionElem<out T> {
    data object Deref : MirProjectionElem<Nothing>()
    data object ConstantIndex : MirProjectionElem<Nothing>()
    data class Downcast(val variantIndex: Int) : MirProjectionElem<Nothing>()
    data class Field(val fieldName: String?) : MirProjectionElem<Nothing>()
    data class Index(val index: MirLocal) : MirProjectionElem<Nothing>()
    data object Subslice : MirProjectionElem<Nothing>()
}

sealed class MirOperand {
    data class Constant(val constant: MirConstant) : MirOperand()
    data class Copy(val place: MirPlace) : MirOperand()
    data class Move(val place: MirPlace) : MirOperand()
}

sealed class MirConstant {
    data class Value(val constValue: MirConstValue) : MirConstant()
}

sealed class MirConstValue {
    data class Scalar(val value: MirScalarInt) : MirConstValue()
    data object ZeroSized : MirConstValue()
}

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
    data object Len : MirRvalue()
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
