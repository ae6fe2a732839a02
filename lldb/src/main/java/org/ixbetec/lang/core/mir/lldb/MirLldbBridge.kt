/*
 * Defines the plain data the debugger consumes, a reduced copy of the MIR schema: functions hold
 * blocks of statements, each block ending in one terminator, and calls name a function by its
 * index in the functions list. Types appear only as name strings, and block targets are Int
 * values. The inlining entry is a data class, so entries with the same owner and monomorphisation
 * compare equal. The call context yields an entry only for an RsFunction callee.
 */
package org.ixbetec.lang.core.mir.lldb

import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.ext.*

/** What the debugger evaluates: functions calling each other by index, the first one with the input args. */
class MirLldbBridge(val functions: List<Function>, val inputArgs: List<InputArg>) {
    // The private constructor leaves create as the only way in; a body left out defaults to null,
    // a function known only by its name.
    class Function private constructor(val name: String?, val body: FunctionBody?) {
        companion object { fun create(name: String?, body: FunctionBody? = null) = Function(name, body) }
    }
    // localsCount, returnLocal and the args' indices all refer to locals by number.
    data class FunctionBody(val localsCount: Int, val args: List<Local>, val blocks: List<Block>, val returnLocal: Int)
    data class InputArg(val name: String)
    data class Local(val index: Int)
    data class Block(val statements: List<Statement>, val terminator: Terminator)
    data class Statement(val place: Place, val rvalue: Rvalue)

    // SwitchInt goes to the branch whose value matches the discriminant, else to otherwise; Return
    // and Unreachable carry no target.
    sealed class Terminator {
        data class Assert(val cond: Operand, val expected: Boolean, val message: String, val target: Int) : Terminator()
        /**
         * function is an index into the bridge's functions, destination receives the result, and
         * target is the block to continue in.
         */
        data class Call(val args: List<Operand>, val destination: Place, val function: Int, val target: Int) : Terminator()
        data class Goto(val target: Int) : Terminator()
        data object Return : Terminator()
        data class SwitchInt(val discriminant: Operand, val branches: List<Branch>, val otherwise: Int) : Terminator() {
            data class Branch(val value: Long, val target: Int)
        }
        data object Unreachable : Terminator()
    }

    sealed class Operand {
        /**
         * A constant: its value as a Long, plus its type's name as a string.
         */
        data class Scalar(val value: Long, val ty: String) : Operand()
        /**
         * The nested class is named like the outer Place, so the outer one is written out in full.
         */
        data class Place(val place: MirLldbBridge.Place) : Operand()
    }

    // Projections apply in list order: local 1 with [Deref, Field("x")] reads field x of what _1
    // points to.
    data class Place(val local: Local, val projections: List<Projection>)

    sealed class Projection {
        data object Deref : Projection()
        /**
         * Views the value as the enum variant at variantIndex.
         */
        data class Downcast(val variantIndex: Int) : Projection()
        data class Field(val name: String) : Projection()
        /**
         * Indexes by the value held in another local rather than by a constant.
         */
        data class Index(val local: Local) : Projection()
    }

    sealed class Rvalue {
        /**
         * For Adt, name and fieldNames describe the struct or enum, and variantIndex picks the
         * variant.
         */
        data class Aggregate(val kind: Kind, val operands: List<MirLldbBridge.Operand>) : Rvalue() {
            sealed class Kind {
                data object Array : Kind()
                data object Tuple : Kind()
                data class Adt(val name: String, val fieldNames: List<String>, val variantIndex: Int) : Kind()
            }
        }
        /** With [withOverflowFlag] the value is the tuple (result, overflowed), as a checked op gives. */
        data class BinaryExpression(val op: BinaryOperator, val left: MirLldbBridge.Operand, val right: MirLldbBridge.Operand, val withOverflowFlag: Boolean = false) : Rvalue()
        /**
         * ty is the target type's name.
         */
        data class Cast(val operand: MirLldbBridge.Operand, val ty: String) : Rvalue()
        data class Discriminant(val place: Place) : Rvalue()
        /**
         * The nested Operand names shadow each other here too, hence the qualified operand type.
         */
        data class Operand(val operand: MirLldbBridge.Operand) : Rvalue()
        data class Ref(val place: Place) : Rvalue()
        /**
         * count is a plain Long here, while the schema's Repeat holds a Const.
         */
        data class Repeat(val operand: MirLldbBridge.Operand, val count: Long) : Rvalue()
        data class UnaryExpression(val op: UnaryOperator, val operand: MirLldbBridge.Operand) : Rvalue()
    }

    // The schema's arithmetic, comparison and equality operators fold into this single flat enum.
    enum class BinaryOperator { Plus, Minus, Mult, Div, Mod, BitAnd, BitOr, BitXor, LeftShift, RightShift, Greater, GreaterEqual, Less, LessEqual, Equal, NotEqual }
    enum class UnaryOperator { Negate, Not, PtrMetadata }
}

/** Generic arguments of an inlined function; none are handled yet. */
object MirLldbMonomorphisation { val empty = this }

data class MirLldbInliningEntry(val owner: RsInferenceContextOwner, val monomorphisation: MirLldbMonomorphisation)
class MirLldbFunctionAndMonomorphization(val function: MirLldbBridge.Function, val monomorphisation: MirLldbMonomorphisation)

/** What a call resolves to; only a function of the crate is inlined. */
class MirLldbCallContext(private val callee: RsNamedElement) {
    /**
     * The given monomorphisation passes through unchanged into the entry.
     */
    fun getInliningEntry(monomorphisation: MirLldbMonomorphisation) = (callee as? RsFunction)?.let { MirLldbInliningEntry(it, monomorphisation) }
}
