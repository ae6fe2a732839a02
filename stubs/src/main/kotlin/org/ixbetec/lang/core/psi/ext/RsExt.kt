// Stand-in for the Rust language core's PSI interfaces and extension members.
package org.ixbetec.lang.core.psi.ext

import com.intellij.psi.*
import com.intellij.openapi.util.*
import com.intellij.psi.util.*
import org.ixbetec.lang.core.psi.*

interface RsElement : PsiElement

interface RsNamedElement : RsElement {
  val name: String?
}

interface RsDocAndAttributeOwner : RsElement

interface RsQualifiedNamedElement : RsNamedElement

interface RsItemElement : RsDocAndAttributeOwner, RsQualifiedNamedElement

interface RsMod : RsElement

interface RsInferenceContextOwner : RsElement

interface RsFieldsOwner : RsElement {
  val blockFields: RsBlockFields?
  val tupleFields: RsTupleFields?
}

interface RsStructOrEnumItemElement : RsItemElement

interface RsTraitOrImpl : RsItemElement {
  val members: RsMembers?
}

interface RsFieldDecl : RsDocAndAttributeOwner {
  val typeReference: RsTypeReference?
}

sealed interface BinaryOperator {
  val sign: String
}

enum class ArithmeticOp(override val sign: String) : BinaryOperator {
  ADD("+"), SUB("-"), MUL("*"), DIV("/"), REM("%"), BIT_AND("&"), BIT_OR("|"), BIT_XOR("^"), SHL("<<"), SHR(">>")
}

enum class EqualityOp(override val sign: String) : BinaryOperator { EQ("=="), EXCLEQ("!=") }

enum class ComparisonOp(override val sign: String) : BinaryOperator { LT("<"), LTEQ("<="), GT(">"), GTEQ(">=") }

enum class LogicOp(override val sign: String) : BinaryOperator { AND("&&"), OR("||") }

class AssignmentOp(override val sign: String) : BinaryOperator

enum class UnaryOperator { REF, REF_MUT, DEREF, MINUS, NOT }

val RsBinaryExpr.operatorType: BinaryOperator
  get() {
    val sign = binaryOp.text
    return (ArithmeticOp.entries + EqualityOp.entries + ComparisonOp.entries + LogicOp.entries).firstOrNull { it.sign == sign }
      ?: AssignmentOp(sign)
  }

val RsUnaryExpr.operatorType: UnaryOperator
  get() = when (firstChild?.text) {
    "!" -> UnaryOperator.NOT
    "-" -> UnaryOperator.MINUS
    "*" -> UnaryOperator.DEREF
    else -> if (children.any { it.text == "mut" }) UnaryOperator.REF_MUT else UnaryOperator.REF
  }

val PsiElement.elementType: IElementType get() = node.elementType
val PsiElement.startOffset: Int get() = textRange.startOffset
val PsiElement.endOffset: Int get() = textRange.endOffset

val PsiElement.contexts: Sequence<PsiElement> get() = generateSequence(this) { it.context }

val RsFunction.block: RsBlock? get() = childOfType()
val RsFunction.body: RsBlock? get() = block

fun RsExpr.unwrapParenExprs(): RsExpr {
  var expr = this
  while (expr is RsParenExpr) expr = expr.expr ?: break
  return expr
}

val RsMod.itemsAndMacros: Sequence<RsElement>
  get() = children.asSequence().filter { it is RsItemElement || it is RsMacroCall }.map { it as RsElement }

/**
 * In this stub, macro calls among the members come back as RsMacroCall elements as they stand,
 * unlike the real extension, which expands them and returns the items they produce.
 */
val RsMembers.expandedMembers: List<RsElement>
  get() = children.filter { it is RsItemElement || it is RsMacroCall }.map { it as RsElement }

val RsQualifiedNamedElement.qualifiedName: String?
  get() {
    if (this is RsFile) return null
    val mods = generateSequence(parent) { it.parent }.filterIsInstance<RsModItem>().mapNotNull { it.name }.toList().reversed()
    return (listOf("crate") + mods + listOfNotNull(name ?: return null)).joinToString("::")
  }

class QueryAttributes(private val owner: RsDocAndAttributeOwner) {
  fun hasCfgAttr(): Boolean = owner.children.any { it is RsOuterAttr && it.attrName == "cfg" }
}

val RsDocAndAttributeOwner.queryAttributes: QueryAttributes get() = QueryAttributes(this)

/**
 * In this stub, the result carries no dependencies, so a cached value is never invalidated, unlike
 * the real helper, which ties it to the plug-in's modification tracker.
 */
fun <T> RsElement.createCachedResult(value: T): CachedValueProvider.Result<T> = CachedValueProvider.Result(value)

private val FULL_LINE_COPY = Key.create<Boolean>("isFullLineCompletionCopy")

var PsiFile.isFullLineCompletionCopy: Boolean
  get() = getUserData(FULL_LINE_COPY) == true
  set(value) = putUserData(FULL_LINE_COPY, value)
