// Stand-in for the IDE's search scopes: a scope is the subtree of one element, or the whole project.
package com.intellij.psi.search

import com.intellij.psi.*
import com.intellij.psi.util.*

abstract class SearchScope {
  abstract fun contains(place: PsiElement): Boolean
}

class LocalSearchScope(private val scopeElement: PsiElement?) : SearchScope() {
  override fun contains(place: PsiElement): Boolean = scopeElement?.isAncestor(place, false) ?: true
}

object PsiSearchScopeUtil {
  fun isInScope(scope: SearchScope, place: PsiElement): Boolean = scope.contains(place)
}
