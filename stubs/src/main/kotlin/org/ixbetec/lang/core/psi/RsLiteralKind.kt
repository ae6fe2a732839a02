// Stand-in for the Rust language core's literal kinds, read from a literal token.
package org.ixbetec.lang.core.psi

import com.intellij.openapi.util.*
import com.intellij.psi.*

class LiteralOffsets(val openDelim: TextRange?, val value: TextRange?)

/**
 * Kinds carry no parsed value in this stub, unlike the language core's, whose boolean, number and
 * text kinds expose the literal's value.
 */
sealed class RsLiteralKind(val node: ASTNode) {
  class Boolean(node: ASTNode) : RsLiteralKind(node)
  class Integer(node: ASTNode) : RsLiteralKind(node)
  class Float(node: ASTNode) : RsLiteralKind(node)

  abstract class Text(node: ASTNode, quote: kotlin.Char) : RsLiteralKind(node) {
    val offsets: LiteralOffsets
    val hasUnpairedQuotes: kotlin.Boolean

    init {
      val text = node.text
      val open = text.indexOf(quote) + 1
      val hashes = text.substring(0, open - 1).count { it == '#' }
      val closing = quote.toString() + "#".repeat(hashes)
      hasUnpairedQuotes = text.length < open + closing.length || !text.endsWith(closing)
      val valueEnd = if (hasUnpairedQuotes) text.length else text.length - closing.length
      val prefix = text.takeWhile { it.isLetter() }.length
      offsets = LiteralOffsets(
        TextRange(prefix, open),
        TextRange(open, valueEnd),
      )
    }
  }

  class String(node: ASTNode) : Text(node, '"')
  class Char(node: ASTNode) : Text(node, '\'')

  companion object {
    fun fromAstNode(node: ASTNode): RsLiteralKind? = when (node.elementType) {
      RsElementTypes.keyword("true"), RsElementTypes.keyword("false") -> Boolean(node)
      RsElementTypes.INTEGER_LITERAL -> Integer(node)
      RsElementTypes.FLOAT_LITERAL -> Float(node)
      RsElementTypes.STRING_LITERAL, RsElementTypes.BYTE_STRING_LITERAL, RsElementTypes.RAW_STRING_LITERAL -> String(node)
      RsElementTypes.CHAR_LITERAL, RsElementTypes.BYTE_LITERAL -> Char(node)
      else -> null
    }
  }
}

val RsLitExpr.kind: RsLiteralKind? get() = literal?.let { RsLiteralKind.fromAstNode(it) }
