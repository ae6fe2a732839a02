// Stand-in for the full-line completion's per-language string literal support.
package org.jetbrains.completion.full.line.language

import com.intellij.psi.PsiElement

data class Quote(val text: String)

abstract class FullLineStringLiteralSupporter {
    abstract fun isStringElement(element: PsiElement): Boolean
    /** The quote the completion must close at [offset] in [element]; null when none. */
    abstract fun getQuote(element: PsiElement, offset: Int): Quote?
    abstract fun isComment(element: PsiElement): Boolean
}
