// Stand-in for the Rust language core's PSI element classes, with the members the plug-in calls.
package org.ixbetec.lang.core.psi

import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import com.intellij.psi.*
import com.intellij.psi.search.*
import org.ixbetec.lang.core.psi.ext.*
import org.ixbetec.lang.core.resolve.*
import java.util.concurrent.*

class RsCompositeType private constructor(debugName: String) : IElementType(debugName) {
  companion object {
    private val types = ConcurrentHashMap<Class<*>, RsCompositeType>()
    fun of(cls: Class<*>): RsCompositeType = types.computeIfAbsent(cls) { RsCompositeType(it.simpleName) }
  }
}

inline fun <reified T : PsiElement> PsiElement.childOfType(): T? = children.firstOrNull { it is T } as T?
inline fun <reified T : PsiElement> PsiElement.childrenOfType(): List<T> = children.filterIsInstance<T>()
fun PsiElement.token(text: String): PsiElement? = children.firstOrNull { it !is RsElement && it.text == text }
fun PsiElement.identifier(): PsiElement? = children.firstOrNull { it.elementType == RsElementTypes.IDENTIFIER }

abstract class RsElementImpl : CompositePsiElement(RsCompositeType.of(Any::class.java)), RsElement {
  override val elementType: IElementType get() = RsCompositeType.of(javaClass)
  override fun accept(visitor: PsiElementVisitor) {
    if (visitor is RsVisitor) visitor.dispatch(this) else visitor.visitElement(this)
  }
}

abstract class RsNamedElementImpl : RsElementImpl(), RsNamedElement {
  open val nameIdentifier: PsiElement? get() = identifier()
  override val name: String? get() = nameIdentifier?.text
}

abstract class RsItemImpl : RsNamedElementImpl(), RsItemElement {
  val vis: RsVis? get() = childOfType()
  /**
   * In this stub, LocalSearchScope(null) covers the whole project; the platform's LocalSearchScope
   * needs a non-null element, and a project-wide search uses a global scope.
   */
  override val useScope: SearchScope
    get() = if (vis != null) LocalSearchScope(null)
    else LocalSearchScope(generateSequence(parent) { it.parent }.firstOrNull { it is RsMod })
}

class RsFile(project: Project, name: String, private val file: VirtualFile) :
  PsiFileImpl(RsCompositeType.of(RsFile::class.java), project, name), RsMod, RsQualifiedNamedElement {
  override val viewProvider: FileViewProvider = FileViewProvider(file)
  /**
   * Visitors other than RsVisitor get visitElement here, while the platform's PsiFileImpl.accept
   * calls visitFile.
   */
  override fun accept(visitor: PsiElementVisitor) {
    if (visitor is RsVisitor) visitor.dispatch(this) else visitor.visitElement(this)
  }
}

class RsOuterAttr : RsElementImpl() {
  val attrName: String? get() = childOfType<RsMetaItem>()?.identifier()?.text
}
class RsInnerAttr : RsElementImpl()
class RsMetaItem : RsElementImpl()
class RsVis : RsElementImpl()

class RsModItem : RsItemImpl(), RsMod {
  val lbrace: PsiElement? get() = token("{")
  val rbrace: PsiElement? get() = token("}")
}

class RsFunction : RsItemImpl(), RsInferenceContextOwner {
  val valueParameterList: RsValueParameterList? get() = childOfType()
  val retType: RsRetType? get() = childOfType()
}

class RsValueParameterList : RsElementImpl() {
  val valueParameterList: List<RsValueParameter> get() = childrenOfType()
  val selfParameter: RsSelfParameter? get() = childOfType()
}
class RsValueParameter : RsElementImpl() {
  val pat: RsPat? get() = childOfType()
  val typeReference: RsTypeReference? get() = childOfType()
}
class RsSelfParameter : RsElementImpl()
class RsRetType : RsElementImpl() {
  val typeReference: RsTypeReference? get() = childOfType()
}
class RsTypeParameterList : RsElementImpl()
class RsWhereClause : RsElementImpl()
class RsTypeParamBounds : RsElementImpl()

class RsConstant : RsItemImpl(), RsInferenceContextOwner {
  val typeReference: RsTypeReference? get() = childOfType()
  val expr: RsExpr? get() = childOfType()
}

class RsStructItem : RsItemImpl(), RsStructOrEnumItemElement, RsFieldsOwner {
  override val blockFields: RsBlockFields? get() = childOfType()
  override val tupleFields: RsTupleFields? get() = childOfType()
}
class RsBlockFields : RsElementImpl() {
  val lbrace: PsiElement? get() = token("{")
  val rbrace: PsiElement? get() = token("}")
  val namedFieldDeclList: List<RsNamedFieldDecl> get() = childrenOfType()
}
class RsTupleFields : RsElementImpl() {
  val lparen: PsiElement? get() = token("(")
  val rparen: PsiElement? get() = token(")")
  val tupleFieldDeclList: List<RsTupleFieldDecl> get() = childrenOfType()
}
class RsNamedFieldDecl : RsNamedElementImpl(), RsFieldDecl {
  override val typeReference: RsTypeReference? get() = childOfType()
}
class RsTupleFieldDecl : RsElementImpl(), RsFieldDecl {
  override val typeReference: RsTypeReference? get() = childOfType()
}

class RsEnumItem : RsItemImpl(), RsStructOrEnumItemElement {
  val enumBody: RsEnumBody? get() = childOfType()
}
class RsEnumBody : RsElementImpl() {
  val lbrace: PsiElement? get() = token("{")
  val rbrace: PsiElement? get() = token("}")
  val enumVariantList: List<RsEnumVariant> get() = childrenOfType()
}
class RsEnumVariant : RsNamedElementImpl(), RsFieldsOwner, RsDocAndAttributeOwner {
  override val blockFields: RsBlockFields? get() = childOfType()
  override val tupleFields: RsTupleFields? get() = childOfType()
}

class RsTraitItem : RsItemImpl(), RsTraitOrImpl {
  val typeParamBounds: RsTypeParamBounds? get() = childOfType()
  override val members: RsMembers? get() = childOfType()
}
class RsImplItem : RsItemImpl(), RsTraitOrImpl {
  override val nameIdentifier: PsiElement? get() = null
  val traitRef: RsTraitRef? get() = childOfType()
  val typeReference: RsTypeReference? get() = childOfType()
  override val members: RsMembers? get() = childOfType()
}
class RsTraitRef : RsElementImpl() {
  val path: RsPath? get() = childOfType()
}
class RsMembers : RsElementImpl() {
  val lbrace: PsiElement? get() = token("{")
  val rbrace: PsiElement? get() = token("}")
}

class RsUseItem : RsItemImpl() {
  override val nameIdentifier: PsiElement? get() = null
  val useSpeck: RsUseSpeck? get() = childOfType()
}
class RsUseSpeck : RsElementImpl() {
  val path: RsPath? get() = childOfType()
  val alias: String? get() = childOfType<RsAlias>()?.identifier()?.text
  val isStarImport: Boolean get() = token("*") != null
  val useGroup: List<RsUseSpeck>? get() = childOfType<RsUseGroup>()?.childrenOfType()
}
class RsUseGroup : RsElementImpl()
class RsAlias : RsElementImpl()

class RsTypeAlias : RsItemImpl() {
  val typeReference: RsTypeReference? get() = childOfType()
}

class RsMacroCall : RsElementImpl(), RsItemElement {
  val path: RsPath? get() = childOfType()
  val macroName: String? get() = path?.referenceName
  override val name: String? get() = if (macroName == "macro_rules") identifier()?.text else null
}
class RsMacroArgument : RsElementImpl()

class RsTypeReference : RsElementImpl() {
  val path: RsPath? get() = childOfType()
}

class RsPath : RsElementImpl() {
  val path: RsPath? get() = childOfType()
  val referenceNameElement: PsiElement? get() = children.lastOrNull { it.elementType == RsElementTypes.IDENTIFIER || it.text in PATH_KEYWORDS }
  val referenceName: String? get() = referenceNameElement?.text
  override val reference: RsPathReference get() = RsPathReference(this)

  companion object {
    val PATH_KEYWORDS = setOf("self", "Self", "super", "crate")
  }
}
class RsTypeArgumentList : RsElementImpl()

class RsBlock : RsElementImpl() {
  val lbrace: PsiElement? get() = token("{")
  val rbrace: PsiElement? get() = token("}")
  val stmtList: List<RsElement> get() = children.filter { it is RsStmt || it is RsItemElement }.map { it as RsElement }
  val expr: RsExpr? get() = childOfType()
}

abstract class RsStmt : RsElementImpl(), RsDocAndAttributeOwner
class RsLetDecl : RsStmt() {
  val pat: RsPat? get() = childOfType()
  val typeReference: RsTypeReference? get() = childOfType()
  val expr: RsExpr? get() = childOfType()
}
class RsExprStmt : RsStmt() {
  val expr: RsExpr get() = childOfType()!!
  val semicolon: PsiElement? get() = token(";")
}
class RsEmptyStmt : RsStmt()

abstract class RsExpr : RsElementImpl()
class RsLitExpr : RsExpr() {
  val literal: PsiElement? get() = firstChild
}
class RsPathExpr : RsExpr() {
  val path: RsPath get() = childOfType()!!
}
class RsCallExpr : RsExpr() {
  val expr: RsExpr get() = childOfType()!!
  val valueArgumentList: RsValueArgumentList get() = childOfType()!!
}
class RsValueArgumentList : RsElementImpl() {
  val exprList: List<RsExpr> get() = childrenOfType()
}
class RsDotExpr : RsExpr() {
  val expr: RsExpr get() = childOfType()!!
  val fieldLookup: RsFieldLookup? get() = childOfType()
}
class RsFieldLookup : RsElementImpl() {
  val name: String? get() = lastChild?.text
}
class RsMethodCall : RsElementImpl() {
  val referenceName: String? get() = identifier()?.text
  val referenceNameElement: PsiElement? get() = identifier()
  val valueArgumentList: RsValueArgumentList? get() = childOfType()
}
class RsUnaryExpr : RsExpr() {
  val expr: RsExpr? get() = childOfType()
}
class RsBinaryExpr : RsExpr() {
  val left: RsExpr get() = childOfType()!!
  val right: RsExpr? get() = childrenOfType<RsExpr>().getOrNull(1)
  val binaryOp: RsBinaryOp get() = childOfType()!!
}
class RsBinaryOp : RsElementImpl()
class RsRangeExpr : RsExpr() {
  val dotdotdot: PsiElement? get() = token("...")
}
class RsParenExpr : RsExpr() {
  val expr: RsExpr? get() = childOfType()
}
class RsTupleExpr : RsExpr() {
  val exprList: List<RsExpr> get() = childrenOfType()
}
class RsUnitExpr : RsExpr()
class RsArrayExpr : RsExpr() {
  val exprList: List<RsExpr> get() = childrenOfType()
}
class RsIndexExpr : RsExpr()
class RsCastExpr : RsExpr() {
  val expr: RsExpr get() = childOfType()!!
  val typeReference: RsTypeReference? get() = childOfType()
}
class RsTryExpr : RsExpr()
class RsBlockExpr : RsExpr() {
  val block: RsBlock get() = childOfType()!!
}
class RsIfExpr : RsExpr() {
  val condition: RsCondition? get() = childOfType()
  val block: RsBlock? get() = childOfType()
  val elseBranch: RsElseBranch? get() = childOfType()
}
class RsElseBranch : RsElementImpl() {
  val block: RsBlock? get() = childOfType()
  val ifExpr: RsIfExpr? get() = childOfType()
}
class RsCondition : RsElementImpl() {
  val pat: RsPat? get() = childOfType()
  val expr: RsExpr? get() = childOfType()
}
class RsLoopExpr : RsExpr() {
  val block: RsBlock? get() = childOfType()
}
class RsWhileExpr : RsExpr() {
  val condition: RsCondition? get() = childOfType()
  val block: RsBlock? get() = childOfType()
}
class RsForExpr : RsExpr() {
  val pat: RsPat? get() = childOfType()
  val expr: RsExpr? get() = childOfType()
  val block: RsBlock? get() = childOfType()
}
class RsMatchExpr : RsExpr() {
  val expr: RsExpr? get() = childOfType()
}
class RsMatchBody : RsElementImpl()
class RsMatchArmGuard : RsElementImpl()
class RsMatchArm : RsElementImpl(), RsDocAndAttributeOwner {
  val pat: RsPat? get() = childOfType()
  val expr: RsExpr? get() = childOfType()
}
class RsLambdaExpr : RsExpr() {
  val valueParameterList: RsValueParameterList? get() = childOfType()
  val expr: RsExpr? get() = childOfType()
}
class RsStructLiteral : RsExpr() {
  val path: RsPath get() = childOfType()!!
  val structLiteralBody: RsStructLiteralBody get() = childOfType()!!
}
class RsStructLiteralBody : RsElementImpl() {
  val structLiteralFieldList: List<RsStructLiteralField> get() = childrenOfType()
}
class RsStructLiteralField : RsElementImpl() {
  val referenceName: String? get() = identifier()?.text
  val expr: RsExpr? get() = childOfType()
}
class RsMacroExpr : RsExpr()
class RsRetExpr : RsExpr() {
  val expr: RsExpr? get() = childOfType()
}
class RsBreakExpr : RsExpr()
class RsContExpr : RsExpr()

abstract class RsPat : RsElementImpl()
class RsPatIdent : RsPat() {
  val patBinding: RsPatBinding get() = childOfType()!!
}
class RsPatBinding : RsNamedElementImpl()
class RsPatWild : RsPat()
class RsPatTup : RsPat() {
  val patList: List<RsPat> get() = childrenOfType()
}
class RsPatTupleStruct : RsPat() {
  val path: RsPath get() = childOfType()!!
  val patList: List<RsPat> get() = childrenOfType()
}
class RsPatRef : RsPat()
class RsPatConst : RsPat()
class RsOrPat : RsPat()

open class RsVisitor : PsiElementVisitor() {
  open fun visitFunction(o: RsFunction) = visitElement(o)

  fun dispatch(element: PsiElement) = if (element is RsFunction) visitFunction(element) else visitElement(element)
}
