package com.jetbrains.rust.fullLine

import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiTreeUtil
import org.jetbrains.completion.full.line.language.FullLineStringLiteralSupporter
import org.jetbrains.completion.full.line.language.Quote
import org.ixbetec.lang.core.psi.RS_ALL_STRING_LITERALS
import org.ixbetec.lang.core.psi.RsLiteralKind
import org.ixbetec.lang.core.psi.ext.elementType
import org.ixbetec.lang.core.psi.ext.endOffset
import org.ixbetec.lang.core.psi.ext.startOffset

object RsStringLiteralSupporter : FullLineStringLiteralSupporter() {
    override fun isStringElement(element: PsiElement): Boolean = element.elementType in RS_ALL_STRING_LITERALS

    override fun getQuote(element: PsiElement, offset: Int): Quote? {
        val kind = RsLiteralKind.fromAstNode(element.node) ?: return null
        // Only char and string literals carry an opening delimiter; other literal kinds give no
        // quote.
        val openDelimiter = when (kind) {
            is RsLiteralKind.Char -> kind.offsets.openDelim
            is RsLiteralKind.String -> kind.offsets.openDelim
            else -> null
        } ?: return null

        // True when the string or char literal has no unpaired quotes.
        val correctTermination = kind is RsLiteralKind.String && !kind.hasUnpairedQuotes ||
            kind is RsLiteralKind.Char && !kind.hasUnpairedQuotes
        // The delimiter range is relative to the element's own text.
        val quote = Quote(element.text.substring(openDelimiter.startOffset, openDelimiter.endOffset))
        // No quote at the literal's start offset, nor at its end offset when it is closed.
        // Any other offset in the literal returns the quote.
        return if (element.startOffset != offset && (!correctTermination || element.endOffset != offset))
            quote
        else
            null
    }

    /**
     * With strict set to false, a comment element itself also counts.
     */
    override fun isComment(element: PsiElement): Boolean =
        PsiTreeUtil.getParentOfType(element, PsiComment::class.java, false) != null
}
