// Stand-in for the Rust language core's name resolution: by scope, within one file (locals, parameters, items, `use`), with the standard prelude treated as known but not declared here.
package org.ixbetec.lang.core.resolve

import com.intellij.psi.*
import com.intellij.psi.util.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

val KNOWN_EXTERNAL_NAMES: Set<String> = setOf(
  "std", "core", "alloc", "i8", "i16", "i32", "i64", "i128", "isize", "u8", "u16", "u32", "u64", "u128",
  "usize", "f32", "f64", "bool", "char", "str", "String", "Vec", "Option", "Some", "None", "Result", "Ok",
  "Err", "Box", "Default", "Clone", "Copy", "Debug", "PartialEq", "Eq", "PartialOrd", "Ord", "Hash",
  "Iterator", "IntoIterator", "ToString", "From", "Into", "Drop", "Fn", "FnMut", "FnOnce", "Send", "Sync",
  "Sized", "AsRef", "println", "print", "eprintln", "format", "vec", "assert", "assert_eq", "assert_ne",
  "panic", "todo", "unimplemented", "unreachable", "write", "writeln", "dbg", "derive", "cfg", "test",
)

/**
 * In this stub, these names are a fixed list that is only checked by name, unlike the real
 * plug-in, which resolves standard-library methods through the receiver's inferred type.
 */
val KNOWN_EXTERNAL_METHODS: Set<String> = setOf(
  "clone", "to_string", "to_owned", "len", "is_empty", "push", "pop", "iter", "iter_mut", "into_iter",
  "map", "filter", "collect", "unwrap", "expect", "unwrap_or", "as_str", "as_ref", "get", "insert",
  "remove", "contains", "sum", "count", "abs", "min", "max", "cmp", "eq", "fmt", "into", "from",
)

/**
 * In this stub, lookup stays inside the path's own file and gives at most one target, unlike the
 * real reference, which resolves across files and crates and can return several candidates.
 */
class RsPathReference(override val element: RsPath) : PsiReference {
  override fun resolve(): RsElement? {
    val name = element.referenceName ?: return null
    val qualifier = element.path
    if (qualifier == null) {
      return when (name) {
        "crate" -> element.containingFile as? RsFile
        "self" -> PsiTreeUtil.getParentOfType(element, RsFunction::class.java)?.valueParameterList?.selfParameter
          ?.takeIf { element.parent !is RsPath } ?: enclosingMod(element)
        "super" -> enclosingMod(element)?.let { enclosingMod(it) }
        "Self" -> PsiTreeUtil.getParentOfType(element, RsTraitOrImpl::class.java)
        else -> useGroupPrefix().child(name) ?: resolveInScopes(element, name)
      }
    }
    return when (val target = qualifier.reference.resolve()) {
      is RsMod, is RsEnumItem -> target.child(name)
      is RsStructItem, is RsTraitItem -> associatedItems(target as RsItemElement).firstOrNull { it.name == name }
      is RsImplItem -> target.members?.expandedMembers?.filterIsInstance<RsNamedElement>()?.firstOrNull { it.name == name }
      else -> null
    }
  }

  private fun useGroupPrefix(): RsElement? {
    val top = generateSequence(element as PsiElement) { it.parent as? RsPath }.last()
    val group = top.parent?.parent as? RsUseGroup ?: return null
    return (group.parent as? RsUseSpeck)?.path?.reference?.resolve()
  }

  val isKnownExternal: Boolean
    get() = generateSequence(element) { it.path }.last().referenceName in KNOWN_EXTERNAL_NAMES
}

private fun RsElement?.child(name: String): RsElement? = when (this) {
  is RsMod -> findInMod(this, name)
  is RsEnumItem -> enumBody?.enumVariantList?.firstOrNull { it.name == name }
  else -> null
}

private fun enclosingMod(element: PsiElement): RsMod? =
  generateSequence(element.parent) { it.parent }.filterIsInstance<RsMod>().firstOrNull()

private fun associatedItems(type: RsItemElement): List<RsNamedElement> {
  val impls = type.containingFile.descendants().filterIsInstance<RsImplItem>()
    .filter { it.typeReference?.path?.reference?.resolve() == type }
  val owners = impls.map { it as RsTraitOrImpl } + listOfNotNull(type as? RsTraitItem)
  return owners.flatMap { it.members?.expandedMembers.orEmpty() }.filterIsInstance<RsNamedElement>().toList()
}

fun findInMod(mod: RsMod, name: String): RsElement? {
  mod.itemsAndMacros.filterIsInstance<RsNamedElement>().firstOrNull { it !is RsUseItem && it.name == name }?.let { return it }
  for (use in mod.itemsAndMacros.filterIsInstance<RsUseItem>()) {
    resolveUse(use.useSpeck ?: continue, name, null)?.let { return it }
  }
  return null
}

private fun resolveUse(speck: RsUseSpeck, name: String, prefix: RsElement?): RsElement? {
  val path = speck.path
  val target = when {
    path == null -> prefix
    prefix != null && path.path == null -> (prefix as? RsMod)?.let { findInMod(it, path.referenceName ?: return null) }
    else -> path.reference.resolve()
  }
  speck.useGroup?.let { group -> return group.firstNotNullOfOrNull { resolveUse(it, name, target) } }
  if (speck.isStarImport) return target.child(name)
  val importedName = speck.alias ?: path?.referenceName
  return if (importedName == name) target else null
}

private fun bindingIn(pat: PsiElement?, name: String): RsPatBinding? =
  pat?.descendants()?.filterIsInstance<RsPatBinding>()?.lastOrNull { it.name == name }

private fun resolveInScopes(place: PsiElement, name: String): RsElement? {
  var child: PsiElement = place
  var scope = place.parent
  while (scope != null) {
    val found: RsElement? = when (scope) {
      is RsBlock -> scope.children.takeWhile { it !== child }.filterIsInstance<RsLetDecl>()
        .lastOrNull { bindingIn(it.pat, name) != null }?.let { bindingIn(it.pat, name) }
        ?: scope.children.filterIsInstance<RsItemElement>().firstOrNull { it.name == name }
      is RsFunction, is RsLambdaExpr -> scope.childOfType<RsValueParameterList>()?.valueParameterList?.firstNotNullOfOrNull { bindingIn(it.pat, name) }
      is RsMatchArm -> if (child !is RsPat) bindingIn(scope.pat, name) else null
      is RsIfExpr, is RsWhileExpr -> if (child is RsBlock) bindingIn((scope.childOfType<RsCondition>())?.pat, name) else null
      is RsForExpr -> if (child is RsBlock) bindingIn(scope.pat, name) else null
      is RsMod -> findInMod(scope, name)
      else -> null
    } ?: scope.childOfType<RsTypeParameterList>()?.takeIf { list -> list.children.any { it.text == name } }
    if (found != null) return found
    child = scope
    scope = scope.parent
  }
  return null
}

/**
 * In this stub, the receiver's type is not used: the first function with the called name in any
 * impl or trait body of the file wins, unlike the real resolver, which picks the method by the
 * inferred receiver type.
 */
fun resolveMethod(call: RsMethodCall): RsFunction? =
  call.containingFile.descendants().filterIsInstance<RsMembers>()
    .flatMap { it.expandedMembers }.filterIsInstance<RsFunction>().firstOrNull { it.name == call.referenceName }
