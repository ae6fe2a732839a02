// Stand-in for the IDE's PSI tree helpers and cached values.
package com.intellij.psi.util

import com.intellij.openapi.util.*
import com.intellij.psi.*

object PsiTreeUtil {
  // The walk goes on past a file, where the platform's version stops and gives null.
  fun <T : PsiElement> getParentOfType(element: PsiElement?, cls: Class<T>, strict: Boolean = true): T? =
    element?.let { e -> generateSequence(if (strict) e.parent else e) { it.parent }.filterIsInstance(cls).firstOrNull() }

  fun <T : PsiElement> getContextOfType(element: PsiElement?, cls: Class<T>, strict: Boolean = true): T? =
    element?.let { e -> generateSequence(if (strict) e.context else e) { it.context }.filterIsInstance(cls).firstOrNull() }

  fun <T : PsiElement> findChildrenOfType(element: PsiElement?, cls: Class<T>): Collection<T> =
    element?.let { e -> e.descendants().drop(1).filterIsInstance(cls).toList() } ?: emptyList()

}

fun PsiElement.descendants(): Sequence<PsiElement> = sequence {
  yield(this@descendants)
  children.forEach { yieldAll(it.descendants()) }
}

inline fun <reified T : PsiElement> PsiElement.parentsOfType(withSelf: Boolean = true): Sequence<T> =
  generateSequence(if (withSelf) this else parent) { it.parent }.filterIsInstance<T>()

fun PsiElement.isAncestor(element: PsiElement, strict: Boolean): Boolean =
  generateSequence(if (strict) element.parent else element) { it.parent }.any { it === this }

interface CachedValue<T> {
  val value: T
}

object CachedValuesManager {
  /**
   * Keeps the first result for good, while the platform's cached values are dropped when their
   * dependencies change.
   */
  fun <T> getCachedValue(element: PsiElement, key: Key<CachedValue<T>>, provider: () -> CachedValueProvider.Result<T?>): T? {
    element.getUserData(key)?.let { return it.value }
    val computed = provider().value
    element.putUserData(key, object : CachedValue<T> {
      @Suppress("UNCHECKED_CAST") override val value: T = computed as T
    })
    return computed
  }
}

class CachedValueProvider {
  class Result<T>(val value: T)
}
