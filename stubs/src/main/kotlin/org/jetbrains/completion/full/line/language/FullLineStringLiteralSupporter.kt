// Stand-in for the full-line completion's string literal support of a language.
package org.jetbrains.completion.full.line.language

import com.intellij.psi.*

data class Quote(val text: String)

abstract class FullLineStringLiteralSupporter {
  abstract fun isStringElement(element: PsiElement): Boolean
  abstract fun getQuote(element: PsiElement, offset: Int): Quote?
  abstract fun isComment(element: PsiElement): Boolean
}
