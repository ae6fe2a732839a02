/*
 * Converts a MIR function body into the MirLldbBridge tree through overloaded mirror functions,
 * each picked by the MIR node type: body, then blocks, then statements and terminators, then
 * rvalues, operands, places, projections, operators and primitive type names. The only state is
 * the two constructor collaborators, and both are used only when mirroring a call. The
 * monomorphisation resolves the callee, and the inliner turns that callee into a function index.
 * Conversion runs top-down from mirror(MirBody) or mirror(debugInfos). Any construct it cannot
 * express throws, so no partial bridge body is returned.
 */
package org.ixbetec.lang.core.mir.lldb

import org.ixbetec.lang.core.mir.schemas.MirBasicBlock
import org.ixbetec.lang.core.mir.schemas.MirBinaryOperator
import org.ixbetec.lang.core.mir.schemas.MirBody
import org.ixbetec.lang.core.mir.schemas.MirConstValue
import org.ixbetec.lang.core.mir.schemas.MirConstant
import org.ixbetec.lang.core.mir.schemas.MirLocal
import org.ixbetec.lang.core.mir.schemas.MirOperand
import org.ixbetec.lang.core.mir.schemas.MirPlace
import org.ixbetec.lang.core.mir.schemas.MirProjectionElem
import org.ixbetec.lang.core.mir.schemas.MirRvalue
import org.ixbetec.lang.core.mir.schemas.MirStatement
import org.ixbetec.lang.core.mir.schemas.MirTerminator
import org.ixbetec.lang.core.mir.schemas.MirUnaryOperator
import org.ixbetec.lang.core.mir.schemas.MirVarDebugInfo
import org.ixbetec.lang.core.psi.ext.ArithmeticOp
import org.ixbetec.lang.core.psi.ext.ComparisonOp
import org.ixbetec.lang.core.psi.ext.EqualityOp
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement
import org.ixbetec.lang.core.psi.ext.qualifiedName
import org.ixbetec.lang.core.thir.variant
import org.ixbetec.lang.core.types.consts.asLong
import org.ixbetec.lang.core.types.ty.Ty
import org.ixbetec.lang.core.types.ty.TyInteger
import org.ixbetec.lang.core.types.ty.TyNever
import org.ixbetec.lang.core.types.ty.TyPrimitive

/**
 * Turns a MIR body into the MirLldbBridge form. Anything it cannot express ends in mirLldbTodo or
 * a MirLldbException. mirLldbTodo never returns normally, which is why it can stand in expressions
 * and enables the smart cast below.
 */
class MirLldbMirrorContext(
    private val inliner: MirLldbInliner,
    private val monomorphization: MirLldbMonomorphisation
) {
    /**
     * The local count is the size of localDecls, and the return slot is passed as its local index.
     * Blocks keep their list order, while terminators name their targets by each block's index
     * field.
     */
    fun mirror(mir: MirBody): MirLldbBridge.FunctionBody = with(mir) {
        MirLldbBridge.FunctionBody(
            localDecls.size,
            args.map { mirror(it) },
            basicBlocks.map { mirror(it) },
            returnLocal.index
        )
    }

    /**
     * Only debug infos with an argumentIndex become inputs. The rest are skipped, and input order
     * matches the order of the given list.
     */
    fun mirror(debugInfos: List<MirVarDebugInfo>): List<MirLldbBridge.InputArg> =
        debugInfos.mapNotNull { debugInfo ->
            if (debugInfo.argumentIndex != null) {
                // Only the name is carried over. The argumentIndex value itself is not passed, so
                // a caller relying on argument positions must supply the list already in that
                // order.
                MirLldbBridge.InputArg(debugInfo.name)
            } else null
        }

    /**
     * Only the index survives, and any other data on the MIR local is dropped. Every place
     * reference therefore becomes a bare slot number.
     */
    private fun mirror(localDecl: MirLocal): MirLldbBridge.Local =
        MirLldbBridge.Local(localDecl.index)

    /**
     * mapNotNull removes dropped statements without leaving gaps. The terminator is always
     * mirrored after them, and a failure there aborts the whole body even if every statement
     * succeeded.
     */
    private fun mirror(block: MirBasicBlock): MirLldbBridge.Block =
        MirLldbBridge.Block(
            block.statements.mapNotNull { mirror(it) },
            mirror(block.terminator)
        )

    /**
     * Storage markers, fake reads and place mentions change no value, so they are dropped. This
     * means a block's bridge statement list can be shorter than its MIR list. Uncontrolled
     * statements abort with their own reason.
     */
    private fun mirror(statement: MirStatement): MirLldbBridge.Statement? =
        when (statement) {
            is MirStatement.Assign -> MirLldbBridge.Statement(mirror(statement.place), mirror(statement.rvalue))
            is MirStatement.FakeRead -> null
            is MirStatement.PlaceMention -> null
            is MirStatement.StorageDead -> null
            is MirStatement.StorageLive -> null
            is MirStatement.Uncontrolled -> throw MirLldbException(MirLldbException.TransformationReason.Uncontrolled)
            is MirStatement.UncontrolledAll -> throw MirLldbException(MirLldbException.TransformationReason.UncontrolledAll)
        }

    /**
     * Every terminator becomes exactly one bridge terminator. Block references are passed as
     * indices, not objects.
     */
    private fun mirror(terminator: MirTerminator<MirBasicBlock>): MirLldbBridge.Terminator =
        when (terminator) {
            is MirTerminator.Assert -> MirLldbBridge.Terminator.Assert(
                mirror(terminator.cond),
                terminator.expected,
                "assert failed",
                terminator.target.index
            )
            is MirTerminator.Call -> {
                // A call can only be mirrored if it has an lldbContext that resolves under this
                // monomorphisation. A call with no target, such as a diverging call, is also
                // rejected.
                val callee = terminator.lldbContext?.getInliningEntry(monomorphization) ?: MirLldbException.mirLldbTodo()
                // Arguments are mirrored only after the callee resolved, so an unresolvable call
                // fails before any operand is looked at.
                val args = terminator.args.map { mirror(it) }
                // Arguments, destination and function index are all evaluated before the target
                // null check. A diverging call therefore still reaches inliner.getFunctionIndex
                // before it aborts.
                MirLldbBridge.Terminator.Call(
                    args,
                    mirror(terminator.destination),
                    inliner.getFunctionIndex(callee),
                    (terminator.target ?: MirLldbException.mirLldbTodo()).index
                )
            }
            is MirTerminator.Drop -> MirLldbBridge.Terminator.Goto(terminator.target.index)
            is MirTerminator.FalseEdge -> MirLldbBridge.Terminator.Goto(terminator.realTarget.index)
            is MirTerminator.FalseUnwind -> MirLldbBridge.Terminator.Goto(terminator.realTarget.index)
            is MirTerminator.Goto -> MirLldbBridge.Terminator.Goto(terminator.target.index)
            is MirTerminator.Resume -> MirLldbBridge.Terminator.Return
            is MirTerminator.Return -> MirLldbBridge.Terminator.Return
            is MirTerminator.SwitchInt -> MirLldbBridge.Terminator.SwitchInt(
                mirror(terminator.discriminant),
                terminator.targets.map { (value, target) ->
                    MirLldbBridge.Terminator.SwitchInt.Branch(value.toLong(), target.index)
                },
                terminator.targets.otherwise.index
            )
            is MirTerminator.Unreachable -> MirLldbBridge.Terminator.Unreachable
        }

    /**
     * Copy and Move both become the same Place operand, so the bridge cannot tell a move from a
     * copy.
     */
    private fun mirror(operand: MirOperand): MirLldbBridge.Operand = when (operand) {
        is MirOperand.Constant -> {
            // For a constant operand, anything other than a MirConstant.Value aborts here. After
            // that check, constant is smart-cast to Value.
            val constant = operand.constant
            // Only fully evaluated constants are supported. Scalars must also fit tryToInt.
            if (constant !is MirConstant.Value) MirLldbException.mirLldbTodo()
            // A zero-sized constant becomes the scalar 0, named with the I64 primitive type,
            // whatever its real type is.
            when (val constValue = constant.constValue) {
                is MirConstValue.Scalar -> {
                    // tryToInt returning null aborts. Otherwise its data is sent with the type
                    // name taken from the scalar's own type.
                    val msi = constValue.value.tryToInt() ?: MirLldbException.mirLldbTodo()
                    // A scalar whose type is not primitive still aborts inside mirrorAsPrimitive,
                    // even after the integer conversion succeeded.
                    MirLldbBridge.Operand.Scalar(
                        msi.data,
                        mirrorAsPrimitive(msi.ty)
                    )
                }
                is MirConstValue.ZeroSized -> MirLldbBridge.Operand.Scalar(0, mirrorAsPrimitive(TyInteger.I64))
            }
        }
        is MirOperand.Copy -> MirLldbBridge.Operand.Place(mirror(operand.place))
        is MirOperand.Move -> MirLldbBridge.Operand.Place(mirror(operand.place))
    }

    /**
     * Projections are mirrored in their MIR order. For example, local 3 with projections Deref
     * then Field "x" becomes Place(Local(3), [Deref, Field("x")]).
     */
    private fun mirror(place: MirPlace): MirLldbBridge.Place =
        MirLldbBridge.Place(mirror(place.local), place.projections.map { mirror(it) })

    private fun mirror(elem: MirProjectionElem<Ty>): MirLldbBridge.Projection = when (elem) {
        // Deref is an object, so it is matched by equality, not by an is check.
        MirProjectionElem.Deref -> MirLldbBridge.Projection.Deref
        is MirProjectionElem.ConstantIndex -> MirLldbException.mirLldbTodo()
        is MirProjectionElem.Downcast -> MirLldbBridge.Projection.Downcast(elem.variantIndex)
        is MirProjectionElem.Field -> MirLldbBridge.Projection.Field(
            elem.fieldName ?: throw MirLldbException(MirLldbException.TransformationReason.NoFieldName)
        )
        is MirProjectionElem.Index -> MirLldbBridge.Projection.Index(mirror(elem.index))
        is MirProjectionElem.Subslice -> MirLldbException.mirLldbTodo()
    }

    /**
     * Aggregates keep operand order. Checked binary operations reuse BinaryExpression with
     * withOverflowFlag set, and Cast names only the target type, which must be primitive.
     */
    private fun mirror(rvalue: MirRvalue): MirLldbBridge.Rvalue = when (rvalue) {
        // AddressOf, Closure, CopyForDeref, Len, NullaryOpUse and ThreadLocalRef all abort through
        // mirLldbTodo.
        MirRvalue.AddressOf -> MirLldbException.mirLldbTodo()
        is MirRvalue.Aggregate.Array -> MirLldbBridge.Rvalue.Aggregate(
            MirLldbBridge.Rvalue.Aggregate.Kind.Array,
            rvalue.operands.map { mirror(it) }
        )
        is MirRvalue.Aggregate.Tuple -> MirLldbBridge.Rvalue.Aggregate(
            MirLldbBridge.Rvalue.Aggregate.Kind.Tuple,
            rvalue.operands.map { mirror(it) }
        )
        is MirRvalue.Aggregate.Adt -> MirLldbBridge.Rvalue.Aggregate(
            MirLldbBridge.Rvalue.Aggregate.Kind.Adt(
                rvalue.definition.qualifiedName ?: MirLldbException.mirLldbTodo(),
                getFieldNames(rvalue.definition, rvalue.variantIndex),
                rvalue.variantIndex
            ),
            rvalue.operands.map { mirror(it) }
        )
        is MirRvalue.Aggregate.Closure -> MirLldbException.mirLldbTodo()
        is MirRvalue.BinaryOpUse -> MirLldbBridge.Rvalue.BinaryExpression(
            mirror(rvalue.op),
            mirror(rvalue.left),
            mirror(rvalue.right)
        )
        is MirRvalue.Cast -> MirLldbBridge.Rvalue.Cast(mirror(rvalue.operand), mirrorAsPrimitive(rvalue.ty))
        is MirRvalue.CheckedBinaryOpUse -> MirLldbBridge.Rvalue.BinaryExpression(
            mirror(rvalue.op),
            mirror(rvalue.left),
            mirror(rvalue.right),
            withOverflowFlag = true
        )
        // CopyForDeref is matched as an object, like AddressOf, NullaryOpUse and ThreadLocalRef.
        MirRvalue.CopyForDeref -> MirLldbException.mirLldbTodo()
        is MirRvalue.Discriminant -> MirLldbBridge.Rvalue.Discriminant(mirror(rvalue.place))
        is MirRvalue.Len -> MirLldbException.mirLldbTodo()
        // NullaryOpUse aborts like the other unsupported rvalues.
        MirRvalue.NullaryOpUse -> MirLldbException.mirLldbTodo()
        is MirRvalue.Ref -> MirLldbBridge.Rvalue.Ref(mirror(rvalue.place))
        is MirRvalue.Repeat -> MirLldbBridge.Rvalue.Repeat(
            mirror(rvalue.operand),
            rvalue.count.asLong() ?: MirLldbException.mirLldbTodo()
        )
        is MirRvalue.SubstitutesUse -> error("Substitutes should only be available in completion")
        // SubstitutesUse is the one rvalue that throws IllegalStateException through error()
        // instead of a MirLldbException.
        MirRvalue.ThreadLocalRef -> MirLldbException.mirLldbTodo()
        is MirRvalue.UnaryOpUse -> MirLldbBridge.Rvalue.UnaryExpression(mirror(rvalue.op), mirror(rvalue.operand))
        is MirRvalue.Use -> MirLldbBridge.Rvalue.Operand(mirror(rvalue.operand))
    }

    /**
     * Field names follow declaration order. Named fields give their names. Tuple fields give their
     * positions, so three tuple fields give "0", "1", "2". Unit variants give an empty list.
     */
    private fun getFieldNames(adt: RsStructOrEnumItemElement, variantIndex: Int): List<String> {
        // An out-of-range variantIndex, where variant returns null, aborts the conversion.
        val variant = adt.variant(variantIndex) ?: MirLldbException.mirLldbTodo()
        // Named fields are checked first and win if present. A single field declaration without a
        // name aborts the whole aggregate.
        variant.blockFields?.namedFieldDeclList?.let { fields ->
            return fields.map { it.name ?: MirLldbException.mirLldbTodo() }
        }
        // Only the count of tuple fields matters here. Their types and declarations are ignored.
        variant.tupleFields?.tupleFieldDeclList?.let { fields ->
            return fields.mapIndexed { index, _ -> index.toString() }
        }
        // A variant with neither field list, such as a unit variant, gives an empty list.
        return listOf()
    }

    /**
     * Each operator kind maps to exactly one bridge operator, for example REM to Mod and MUL to
     * Mult. The when is an expression, so it must stay exhaustive over the operator kinds.
     */
    private fun mirror(op: MirBinaryOperator): MirLldbBridge.BinaryOperator = when (op) {
        is MirBinaryOperator.Arithmetic -> when (op.op) {
            ArithmeticOp.ADD -> MirLldbBridge.BinaryOperator.Plus
            ArithmeticOp.BIT_AND -> MirLldbBridge.BinaryOperator.BitAnd
            ArithmeticOp.BIT_OR -> MirLldbBridge.BinaryOperator.BitOr
            ArithmeticOp.BIT_XOR -> MirLldbBridge.BinaryOperator.BitXor
            ArithmeticOp.DIV -> MirLldbBridge.BinaryOperator.Div
            ArithmeticOp.MUL -> MirLldbBridge.BinaryOperator.Mult
            // The remainder operator maps to the bridge Mod operator.
            ArithmeticOp.REM -> MirLldbBridge.BinaryOperator.Mod
            ArithmeticOp.SHL -> MirLldbBridge.BinaryOperator.LeftShift
            ArithmeticOp.SHR -> MirLldbBridge.BinaryOperator.RightShift
            ArithmeticOp.SUB -> MirLldbBridge.BinaryOperator.Minus
        }
        is MirBinaryOperator.Comparison -> when (op.op) {
            ComparisonOp.GT -> MirLldbBridge.BinaryOperator.Greater
            ComparisonOp.GTEQ -> MirLldbBridge.BinaryOperator.GreaterEqual
            ComparisonOp.LT -> MirLldbBridge.BinaryOperator.Less
            ComparisonOp.LTEQ -> MirLldbBridge.BinaryOperator.LessEqual
        }
        is MirBinaryOperator.Equality -> when (op.op) {
            EqualityOp.EQ -> MirLldbBridge.BinaryOperator.Equal
            EqualityOp.EXCLEQ -> MirLldbBridge.BinaryOperator.NotEqual
        }
        // Pointer offset has no bridge operator and is unsupported.
        MirBinaryOperator.Offset -> MirLldbException.mirLldbTodo()
    }

    /**
     * All three unary operators have a bridge counterpart, so mirroring a unary operator never
     * aborts.
     */
    private fun mirror(op: MirUnaryOperator): MirLldbBridge.UnaryOperator = when (op) {
        MirUnaryOperator.Neg -> MirLldbBridge.UnaryOperator.Negate
        MirUnaryOperator.Not -> MirLldbBridge.UnaryOperator.Not
        MirUnaryOperator.PtrMetadata -> MirLldbBridge.UnaryOperator.PtrMetadata
    }

    /**
     * The never type is rejected explicitly before the TyPrimitive branch, so it never yields a
     * type name. Only primitive types can be named here.
     */
    private fun mirrorAsPrimitive(ty: Ty): String {
        if (ty == TyNever) MirLldbException.mirLldbTodo()
        // Integer, float, bool and other TyPrimitive types give their name property. Any other
        // type, such as an ADT or a reference, aborts.
        return when (ty) {
            is TyPrimitive -> ty.name
            else -> MirLldbException.mirLldbTodo()
        }
    }
}
