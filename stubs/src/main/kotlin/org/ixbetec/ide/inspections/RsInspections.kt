// Stand-in for the Rust plug-in's inspections: unresolved paths and methods by the stand-in resolver,
// literal type checks, their experimental twins; the others report nothing.
package org.ixbetec.ide.inspections

import com.intellij.psi.util.descendants
import org.ixbetec.ide.inspections.import_.AutoImportFix
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.RsItemElement
import org.ixbetec.lang.core.psi.ext.block
import org.ixbetec.lang.core.resolve.KNOWN_EXTERNAL_METHODS
import org.ixbetec.lang.core.resolve.resolveMethod

open class RsUnresolvedPathInspection : RsLocalInspectionTool() {
    override fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean) = object : RsVisitor() {
        override fun visitPath(o: RsPath) {
            val ref = o.reference
            if (ref.resolve() != null || ref.isKnownExternal || o.path?.reference?.resolve() == null && o.path != null) return
            val name = o.referenceName ?: return
            val items = o.containingFile.descendants().filterIsInstance<RsItemElement>().filter { it.name == name }.toList()
            holder.registerProblem(o.referenceNameElement ?: o, "Unresolved reference: `$name`", *listOfNotNull(items.takeIf { it.isNotEmpty() }?.let { AutoImportFix(it) }).toTypedArray())
        }
    }
}

open class RsUnresolvedMethodInspection : RsLocalInspectionTool() {
    override fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean) = object : RsVisitor() {
        override fun visitMethodCall(o: RsMethodCall) {
            if (resolveMethod(o) == null && o.referenceName !in KNOWN_EXTERNAL_METHODS) holder.registerProblem(o.referenceNameElement ?: o, "Unresolved method: `${o.referenceName}`")
        }
    }
}

/** Literal kinds only: `let x: T = lit`, a binary operation on literals of different kinds, `;` after a final literal. */
open class RsTypeCheckInspection : RsLocalInspectionTool() {
    private fun kind(type: RsTypeReference?) = when (val t = type?.text) {
        "f32", "f64" -> "Float"; "bool" -> "Boolean"; "char" -> "Char"; "&str" -> "String"
        else -> "Integer".takeIf { t != null && t.matches(Regex("[iu](8|16|32|64|128|size)")) }
    }
    private fun kind(e: RsExpr?) = (e as? RsLitExpr)?.kind?.javaClass?.simpleName

    override fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean) = object : RsVisitor() {
        override fun visitLetDecl(o: RsLetDecl) {
            val expected = kind(o.typeReference) ?: return
            if (kind(o.expr) ?: expected != expected) holder.registerProblem(o.expr!!, "Mismatched types: expected ${o.typeReference?.text}")
        }

        override fun visitBinaryExpr(o: RsBinaryExpr) {
            val l = kind(o.left) ?: return
            if (kind(o.right) ?: l != l) holder.registerProblem(o, "Mismatched types: $l and ${kind(o.right)}")
        }

        override fun visitFunction(o: RsFunction) {
            val block = o.block ?: return
            val last = block.stmtList.lastOrNull() as? RsExprStmt ?: return
            if (kind(o.retType?.typeReference) != null && block.expr == null && kind(last.expr) != null)
                last.semicolon?.let { holder.registerProblem(it, "Remove this semicolon") }
        }
    }
}

class RsExperimentalUnresolvedPathInspection : RsUnresolvedPathInspection()
class RsExperimentalUnresolvedMethodInspection : RsUnresolvedMethodInspection()
class RsExperimentalTypeCheckInspection : RsTypeCheckInspection()

/** Checks the stand-in does not make: they report nothing. */
abstract class RsSilentInspection : RsLocalInspectionTool() {
    override fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean) = RsVisitor()
}
class RsCallExprInspection : RsSilentInspection()
class RsTypeCannotBeIndexedByInspection : RsSilentInspection()
class RsUnionExprFieldsCountInspection : RsSilentInspection()
class RsTraitObligationsInspection : RsSilentInspection()
class RsExperimentalTraitObligationsInspection : RsSilentInspection()
class RsAssociatedTypeMismatchInspection : RsSilentInspection()
class RsBorrowCheckerInspection : RsSilentInspection()
class RsAssignToImmutableInspection : RsSilentInspection()
class RsReassignImmutableInspection : RsSilentInspection()
class RsWrongAssocTypeArgumentsInspection : RsSilentInspection()
class RsWrongGenericArgumentsNumberInspection : RsSilentInspection()
class RsWrongGenericArgumentsOrderInspection : RsSilentInspection()
class RsWrongGenericParametersNumberInspection : RsSilentInspection()
class RsWrongLifetimeParametersNumberInspection : RsSilentInspection()
class RsInvalidMacroCallInspection : RsSilentInspection()
