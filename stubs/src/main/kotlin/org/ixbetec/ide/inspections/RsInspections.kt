// Stand-in for the Rust plug-in's inspections: resolver and literal checks, the rest empty.
package org.ixbetec.ide.inspections

import com.intellij.psi.*
import com.intellij.psi.util.*
import org.ixbetec.ide.inspections.import_.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*
import org.ixbetec.lang.core.resolve.*

open class RsCheck(private val check: RsProblemsHolder.(PsiElement) -> Unit = {}) : RsLocalInspectionTool() {
  override fun buildVisitor(holder: RsProblemsHolder, isOnTheFly: Boolean) = object : RsVisitor() {
    override fun visitElement(element: PsiElement) = holder.check(element)
  }
}

open class RsUnresolvedPathInspection : RsCheck({ o ->
  if (o is RsPath && o.reference.resolve() == null && !o.reference.isKnownExternal && o.path?.let { it.reference.resolve() == null } != true) {
    val items = o.containingFile.descendants().filterIsInstance<RsItemElement>().filter { it.name == o.referenceName }.toList()
    registerProblem(o.referenceNameElement ?: o, "Unresolved", *items.ifEmpty { null }?.let { arrayOf(AutoImportFix(it)) }.orEmpty())
  }
})

open class RsUnresolvedMethodInspection : RsCheck({ o ->
  if (o is RsMethodCall && resolveMethod(o) == null && o.referenceName !in KNOWN_EXTERNAL_METHODS) registerProblem(o.referenceNameElement ?: o, "Unresolved method")
})

private fun kind(t: RsTypeReference?) = when (val s = t?.text) {
  "f32", "f64" -> "Float"; "bool" -> "Boolean"; "char" -> "Char"; "&str" -> "String"
  else -> "Integer".takeIf { "$s".matches(Regex("[iu](8|16|32|64|128|size)")) }
}
private fun kind(e: RsExpr?) = (e as? RsLitExpr)?.kind?.javaClass?.simpleName

/**
 * Compares only literal kinds against primitive type names, where the plug-in's type-check
 * inspection works from inferred types.
 */
open class RsTypeCheckInspection : RsCheck({ o ->
  when (o) {
    is RsLetDecl -> kind(o.typeReference)?.let { if ((kind(o.expr) ?: it) != it) registerProblem(o.expr!!, "Mismatched types") }
    is RsBinaryExpr -> kind(o.left)?.let { if ((kind(o.right) ?: it) != it) registerProblem(o, "Mismatched types") }
    is RsFunction -> (o.block?.stmtList?.lastOrNull() as? RsExprStmt)?.takeIf { kind(o.retType?.typeReference) != null && o.block?.expr == null && kind(it.expr) != null }
      ?.semicolon?.let { registerProblem(it, "Remove `;`") }
  }
})

class RsExperimentalUnresolvedPathInspection : RsUnresolvedPathInspection()
class RsExperimentalUnresolvedMethodInspection : RsUnresolvedMethodInspection()
class RsExperimentalTypeCheckInspection : RsTypeCheckInspection()
/**
 * These classes and the ones below report nothing in this stub, unlike the plug-in's inspections
 * of the same names.
 */
class RsCallExprInspection : RsCheck()
class RsTypeCannotBeIndexedByInspection : RsCheck()
class RsUnionExprFieldsCountInspection : RsCheck()
class RsTraitObligationsInspection : RsCheck()
class RsExperimentalTraitObligationsInspection : RsCheck()
class RsAssociatedTypeMismatchInspection : RsCheck()
class RsBorrowCheckerInspection : RsCheck()
class RsAssignToImmutableInspection : RsCheck()
class RsReassignImmutableInspection : RsCheck()
class RsWrongAssocTypeArgumentsInspection : RsCheck()
class RsWrongGenericArgumentsNumberInspection : RsCheck()
class RsWrongGenericArgumentsOrderInspection : RsCheck()
class RsWrongGenericParametersNumberInspection : RsCheck()
class RsWrongLifetimeParametersNumberInspection : RsCheck()
class RsInvalidMacroCallInspection : RsCheck()
