// Stand-in for the Rust language core's lexer and element types.
package org.ixbetec.lang.core.psi

import com.intellij.psi.*

class RsTokenType(debugName: String) : IElementType(debugName)

object RsElementTypes {
  val IDENTIFIER = RsTokenType("IDENTIFIER")
  val LIFETIME = RsTokenType("LIFETIME")
  val INTEGER_LITERAL = RsTokenType("INTEGER_LITERAL")
  val FLOAT_LITERAL = RsTokenType("FLOAT_LITERAL")
  val STRING_LITERAL = RsTokenType("STRING_LITERAL")
  val BYTE_STRING_LITERAL = RsTokenType("BYTE_STRING_LITERAL")
  val RAW_STRING_LITERAL = RsTokenType("RAW_STRING_LITERAL")
  val CHAR_LITERAL = RsTokenType("CHAR_LITERAL")
  val BYTE_LITERAL = RsTokenType("BYTE_LITERAL")
  val EOL_COMMENT = RsTokenType("EOL_COMMENT")
  val BLOCK_COMMENT = RsTokenType("BLOCK_COMMENT")
  val OUTER_DOC_COMMENT = RsTokenType("OUTER_DOC_COMMENT")
  val INNER_DOC_COMMENT = RsTokenType("INNER_DOC_COMMENT")
  val SEMICOLON = RsTokenType(";")
  val BAD_CHARACTER = RsTokenType("BAD_CHARACTER")

  val KEYWORDS: Map<String, RsTokenType> = ("as break const continue crate dyn else enum false fn for if impl in let loop " +
    "match mod move mut pub ref return self Self static struct super trait true type unsafe use where while async")
    .split(" ").associateWith { RsTokenType(it) }

  val PUNCTUATION: Map<String, RsTokenType> = ("... ..= .. :: -> => == != && || += -= *= /= %= ^= &= |= ; , . : = < > + - * / % ^ ! " +
    "& | ( ) { } [ ] # ? @ $ ~").split(" ").associateWith { if (it == ";") SEMICOLON else RsTokenType(it) }

  fun keyword(name: String): RsTokenType = KEYWORDS.getValue(name)
}

val RS_ALL_STRING_LITERALS: TokenSet = with(RsElementTypes) {
  TokenSet.create(STRING_LITERAL, BYTE_STRING_LITERAL, RAW_STRING_LITERAL, CHAR_LITERAL, BYTE_LITERAL)
}

val RS_COMMENTS: TokenSet = with(RsElementTypes) { TokenSet.create(EOL_COMMENT, BLOCK_COMMENT, OUTER_DOC_COMMENT, INNER_DOC_COMMENT) }

class RsToken(val type: IElementType, val text: String) {
  val isTrivia: Boolean get() = type == PsiWhiteSpace.WHITE_SPACE || type in RS_COMMENTS
}

object RsLexer {
  private val ident = Regex("[\\p{L}_][\\p{L}\\p{N}_]*")
  private val number = Regex("\\d[\\w]*(\\.(?![.\\p{L}_])\\d*[\\w]*)?")

  fun tokenize(text: String): List<RsToken> {
    val tokens = mutableListOf<RsToken>()
    var i = 0
    while (i < text.length) {
      val start = i
      val rest = text.substring(i)
      fun <R> take(n: Int, result: R): R = result.also { i += n }
      val type: IElementType = when {
        rest[0].isWhitespace() ->
          take(rest.indexOfFirst { !it.isWhitespace() }.let { if (it < 0) rest.length else it }, PsiWhiteSpace.WHITE_SPACE)
        rest.startsWith("//") -> {
          take(rest.indexOf('\n').let { if (it < 0) rest.length else it }, Unit)
          when {
            rest.startsWith("///") && !rest.startsWith("////") -> RsElementTypes.OUTER_DOC_COMMENT
            rest.startsWith("//!") -> RsElementTypes.INNER_DOC_COMMENT
            else -> RsElementTypes.EOL_COMMENT
          }
        }
        rest.startsWith("/*") -> {
          var depth = 0
          do {
            if (text.startsWith("/*", i)) depth++.also { i++ } else if (text.startsWith("*/", i)) depth--.also { i++ }
            i++
          } while (i < text.length && depth > 0)
          if (rest.startsWith("/**") && !rest.startsWith("/**/")) RsElementTypes.OUTER_DOC_COMMENT else RsElementTypes.BLOCK_COMMENT
        }
        // A raw identifier such as r#foo fails this match, so it lexes as IDENTIFIER r, then
        // punctuation #, then IDENTIFIER foo, while Rust reads it as one identifier.
        Regex("b?r#*\"").matchesAt(rest, 0) -> {
          val hashes = rest.substringBefore('"').count { it == '#' }
          val end = rest.indexOf("\"" + "#".repeat(hashes), rest.indexOf('"') + 1)
          take(if (end < 0) rest.length else end + 1 + hashes, RsElementTypes.RAW_STRING_LITERAL)
        }
        rest[0] == '"' || rest.startsWith("b\"") -> {
          take(quotedEnd(rest, rest.indexOf('"'), '"'), if (rest[0] == 'b') RsElementTypes.BYTE_STRING_LITERAL else RsElementTypes.STRING_LITERAL)
        }
        rest.startsWith("b'") -> take(quotedEnd(rest, 1, '\''), RsElementTypes.BYTE_LITERAL)
        rest[0] == '\'' -> {
          val name = ident.matchAt(rest, 1)?.value
          if (name != null && rest.getOrNull(name.length + 1) != '\'') take(name.length + 1, RsElementTypes.LIFETIME)
          else take(quotedEnd(rest, 0, '\''), RsElementTypes.CHAR_LITERAL)
        }
        rest[0].isDigit() -> {
          val t = number.matchAt(rest, 0)!!.value
          // Only a '.' or an f32/f64 suffix makes a float in this stub, so 1e10 becomes
          // INTEGER_LITERAL and hex 0x1f32 becomes FLOAT_LITERAL; Rust reads them the other way
          // round.
          take(t.length, if ('.' in t || t.endsWith("f32") || t.endsWith("f64")) RsElementTypes.FLOAT_LITERAL else RsElementTypes.INTEGER_LITERAL)
        }
        ident.matchesAt(rest, 0) -> {
          val t = ident.matchAt(rest, 0)!!.value
          take(t.length, RsElementTypes.KEYWORDS[t] ?: RsElementTypes.IDENTIFIER)
        }
        else -> {
          val p = RsElementTypes.PUNCTUATION.keys.firstOrNull { rest.startsWith(it) }
          take(p?.length ?: 1, p?.let { RsElementTypes.PUNCTUATION[it] } ?: RsElementTypes.BAD_CHARACTER)
        }
      }
      tokens += RsToken(type, text.substring(start, i))
    }
    return tokens
  }

  private fun quotedEnd(text: String, open: Int, quote: Char): Int {
    var i = open + 1
    while (i < text.length && text[i] != quote) i += if (text[i] == '\\') 2 else 1
    return minOf(i + 1, text.length)
  }
}
