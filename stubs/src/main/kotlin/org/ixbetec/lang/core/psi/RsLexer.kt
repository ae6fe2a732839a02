// Stand-in for the Rust language core's lexer and element types.
package org.ixbetec.lang.core.psi

import com.intellij.psi.IElementType
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.TokenSet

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

    private val keywordNames = listOf(
        "as", "break", "const", "continue", "crate", "dyn", "else", "enum", "false", "fn", "for", "if", "impl",
        "in", "let", "loop", "match", "mod", "move", "mut", "pub", "ref", "return", "self", "Self", "static",
        "struct", "super", "trait", "true", "type", "unsafe", "use", "where", "while", "async", "await",
    )
    val KEYWORDS: Map<String, RsTokenType> = keywordNames.associateWith { RsTokenType(it) }

    /** Punctuation, longest first so that the lexer takes `..=` before `..`. */
    val PUNCTUATION: Map<String, RsTokenType> = listOf(
        "...", "..=", "..", "::", "->", "=>", "==", "!=", "&&", "||", "+=", "-=", "*=", "/=", "%=", "^=", "&=",
        "|=", ";", ",", ".", ":", "=", "<", ">", "+", "-", "*", "/", "%", "^", "!", "&", "|", "(", ")", "{",
        "}", "[", "]", "#", "?", "@", "$", "~",
    ).associateWith { if (it == ";") SEMICOLON else RsTokenType(it) }

    fun keyword(name: String): RsTokenType = KEYWORDS.getValue(name)
    fun punct(text: String): RsTokenType = PUNCTUATION.getValue(text)
}

val RS_ALL_STRING_LITERALS: TokenSet = with(RsElementTypes) {
    TokenSet.create(STRING_LITERAL, BYTE_STRING_LITERAL, RAW_STRING_LITERAL, CHAR_LITERAL, BYTE_LITERAL)
}

val RS_COMMENTS: TokenSet = with(RsElementTypes) {
    TokenSet.create(EOL_COMMENT, BLOCK_COMMENT, OUTER_DOC_COMMENT, INNER_DOC_COMMENT)
}

class RsToken(val type: IElementType, val text: String) {
    val isTrivia: Boolean get() = type == PsiWhiteSpace.WHITE_SPACE || type in RS_COMMENTS
    override fun toString(): String = "$type '$text'"
}

object RsLexer {
    fun tokenize(text: String): List<RsToken> {
        val tokens = mutableListOf<RsToken>()
        var i = 0
        fun at(k: Int): Char = if (k < text.length) text[k] else '\u0000'
        while (i < text.length) {
            val start = i
            val c = text[i]
            val type: IElementType = when {
                c.isWhitespace() -> {
                    while (i < text.length && text[i].isWhitespace()) i++
                    PsiWhiteSpace.WHITE_SPACE
                }
                c == '/' && at(i + 1) == '/' -> {
                    while (i < text.length && text[i] != '\n') i++
                    val t = text.substring(start, i)
                    when {
                        t.startsWith("///") && !t.startsWith("////") -> RsElementTypes.OUTER_DOC_COMMENT
                        t.startsWith("//!") -> RsElementTypes.INNER_DOC_COMMENT
                        else -> RsElementTypes.EOL_COMMENT
                    }
                }
                c == '/' && at(i + 1) == '*' -> {
                    var depth = 0
                    while (i < text.length) {
                        if (text.startsWith("/*", i)) { depth++; i += 2 }
                        else if (text.startsWith("*/", i)) { depth--; i += 2; if (depth == 0) break }
                        else i++
                    }
                    if (text.startsWith("/**", start) && !text.startsWith("/**/", start)) RsElementTypes.OUTER_DOC_COMMENT
                    else RsElementTypes.BLOCK_COMMENT
                }
                (c == 'r' || c == 'b' && at(i + 1) == 'r') && (at(i + c.let { if (it == 'b') 2 else 1 }) == '"' || at(i + c.let { if (it == 'b') 2 else 1 }) == '#') &&
                    rawStringEnd(text, i + if (c == 'b') 2 else 1) != null -> {
                    i = rawStringEnd(text, i + if (c == 'b') 2 else 1)!!
                    RsElementTypes.RAW_STRING_LITERAL
                }
                c == '"' || c == 'b' && at(i + 1) == '"' -> {
                    i = quotedEnd(text, if (c == 'b') i + 1 else i, '"')
                    if (c == 'b') RsElementTypes.BYTE_STRING_LITERAL else RsElementTypes.STRING_LITERAL
                }
                c == 'b' && at(i + 1) == '\'' -> {
                    i = quotedEnd(text, i + 1, '\'')
                    RsElementTypes.BYTE_LITERAL
                }
                c == '\'' -> {
                    // A lifetime is `'name` not followed by a closing quote; otherwise a char literal.
                    if (isIdentStart(at(i + 1)) && at(i + 2) != '\'') {
                        i++
                        while (i < text.length && isIdentPart(text[i])) i++
                        RsElementTypes.LIFETIME
                    } else {
                        i = quotedEnd(text, i, '\'')
                        RsElementTypes.CHAR_LITERAL
                    }
                }
                c.isDigit() -> {
                    var isFloat = false
                    while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    if (at(i) == '.' && at(i + 1).isDigit()) {
                        isFloat = true
                        i++
                        while (i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    } else if (at(i) == '.' && at(i + 1) != '.' && !isIdentStart(at(i + 1))) {
                        isFloat = true
                        i++
                    }
                    val t = text.substring(start, i)
                    if (isFloat || t.endsWith("f32") || t.endsWith("f64")) RsElementTypes.FLOAT_LITERAL else RsElementTypes.INTEGER_LITERAL
                }
                isIdentStart(c) -> {
                    while (i < text.length && isIdentPart(text[i])) i++
                    RsElementTypes.KEYWORDS[text.substring(start, i)] ?: RsElementTypes.IDENTIFIER
                }
                else -> {
                    val p = RsElementTypes.PUNCTUATION.keys.firstOrNull { text.startsWith(it, i) }
                    i += p?.length ?: 1
                    p?.let { RsElementTypes.punct(it) } ?: RsElementTypes.BAD_CHARACTER
                }
            }
            tokens += RsToken(type, text.substring(start, i))
        }
        return tokens
    }

    private fun isIdentStart(c: Char) = c.isLetter() || c == '_'
    private fun isIdentPart(c: Char) = c.isLetterOrDigit() || c == '_'

    /** End of a quoted literal opened at [start]; the text's end when the closing quote is missing. */
    private fun quotedEnd(text: String, start: Int, quote: Char): Int {
        var i = start + 1
        while (i < text.length) {
            when (text[i]) {
                '\\' -> i += 2
                quote -> return i + 1
                else -> i++
            }
        }
        return text.length
    }

    /** End of `r#"..."#` whose `r` ends before [afterR]; null when no quote follows the hashes. */
    private fun rawStringEnd(text: String, afterR: Int): Int? {
        var i = afterR
        while (i < text.length && text[i] == '#') i++
        if (i >= text.length || text[i] != '"') return null
        val closing = "\"" + "#".repeat(i - afterR)
        val end = text.indexOf(closing, i + 1)
        return if (end < 0) text.length else end + closing.length
    }
}
