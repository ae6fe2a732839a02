// Stand-in for the Rust language core's parser: a small recursive-descent parser building a
// full-fidelity tree (every token is a leaf; syntax errors become PsiErrorElements).
package org.ixbetec.lang.core.psi

import com.intellij.psi.LeafPsiElement
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiWhiteSpace
import org.ixbetec.lang.core.psi.RsElementTypes as T

class RsParser private constructor(private val tokens: List<RsToken>) {
    private class Marker(val start: Int, val markSeq: Int)
    private class Node(val create: () -> PsiElement, val start: Int, val end: Int, val markSeq: Int, val doneSeq: Int) {
        val isEmpty get() = start == end
    }

    private val nodes = mutableListOf<Node>()
    private var pos = 0
    private var lastEnd = 0
    private var seq = 0

    private fun skipTrivia() {
        while (pos < tokens.size && tokens[pos].isTrivia) pos++
    }

    private fun la(n: Int = 0): RsToken? {
        skipTrivia()
        var i = pos
        var k = n
        while (i < tokens.size) {
            if (!tokens[i].isTrivia && k-- == 0) return tokens[i]
            i++
        }
        return null
    }

    private val eof get() = la() == null
    private fun isTok(t: RsToken?, text: String) = t != null && t.type == (T.KEYWORDS[text] ?: T.PUNCTUATION[text])
    private fun at(text: String, n: Int = 0) = isTok(la(n), text)
    private fun atAny(vararg texts: String) = texts.any { at(it) }
    private fun atIdent(n: Int = 0) = la(n)?.type == T.IDENTIFIER

    /** The current token and the next one touch, as in `>=` lexed as `>` `=`. */
    private fun adjacent(first: String, second: String): Boolean =
        at(first) && pos + 1 < tokens.size && isTok(tokens[pos + 1], second)

    private fun advance() {
        skipTrivia()
        if (pos < tokens.size) pos++
        lastEnd = pos
    }

    private fun mark(): Marker {
        skipTrivia()
        return Marker(pos, seq++)
    }

    /** Items start at their outer doc comments, which the lexer leaves among the trivia. */
    private fun markItem(): Marker {
        skipTrivia()
        var start = pos
        var i = pos - 1
        while (i >= lastEnd && tokens[i].isTrivia) {
            if (tokens[i].type == T.OUTER_DOC_COMMENT) start = i
            i--
        }
        return Marker(start, seq++)
    }

    private fun done(m: Marker, create: () -> PsiElement): Marker {
        nodes += Node(create, m.start, maxOf(lastEnd, m.start), m.markSeq, seq++)
        return m
    }

    private fun error(message: String) {
        val m = mark()
        nodes += Node({ PsiErrorElement(message) }, m.start, m.start, m.markSeq, seq++)
    }

    private fun errorToken(message: String) {
        val m = mark()
        advance()
        done(m) { PsiErrorElement(message) }
    }

    private fun expect(text: String): Boolean {
        if (at(text)) advance().also { return true }
        error("'$text' expected")
        return false
    }

    private fun expectIdent() {
        if (atIdent()) advance() else error("identifier expected")
    }

    // ---- items ----

    private fun parseFile() {
        while (!eof) {
            if (at("#") && at("!", 1)) parseAttr() else if (!parseItem()) errorToken("item expected")
        }
    }

    private fun parseAttrs() {
        while (at("#")) parseAttr()
    }

    private fun parseAttr() {
        val m = mark()
        val inner = at("!", 1)
        advance()
        if (inner) advance()
        if (at("[")) {
            advance()
            val meta = mark()
            if (atIdent() || at("crate")) advance()
            while (!eof && !at("]")) if (atAny("(", "[", "{")) parseTokenTree() else advance()
            done(meta, ::RsMetaItem)
        }
        expect("]")
        done(m, if (inner) ::RsInnerAttr else ::RsOuterAttr)
    }

    private fun parseVis() {
        if (!at("pub")) return
        val m = mark()
        advance()
        if (at("(") && (at("crate", 1) || at("super", 1) || at("self", 1) || at("in", 1))) parseTokenTree()
        done(m, ::RsVis)
    }

    private fun isItemStart(): Boolean {
        var n = 0
        while (la(n)?.text in setOf("pub", "unsafe", "async", "extern")) n++
        if (at("(", n)) return false
        if (at("const", n) && at("{", n + 1)) return false
        if (at("unsafe") && at("{", 1)) return false
        return listOf("fn", "struct", "enum", "trait", "impl", "mod", "use", "const", "static", "type").any { at(it, n) } ||
            atIdent(n) && at("!", n + 1) && n == 0 && la()?.text == "macro_rules"
    }

    /** Parses one item at the current position; false when none starts here. */
    private fun parseItem(m: Marker = markItem()): Boolean {
        val before = pos
        parseAttrs()
        parseVis()
        while (atAny("unsafe", "async") || at("extern") && !at("crate", 1)) {
            advance()
            if (la()?.type == T.STRING_LITERAL) advance()
        }
        when {
            at("fn") -> parseFunction(m)
            at("struct") -> parseStruct(m)
            at("enum") -> parseEnum(m)
            at("trait") -> parseTrait(m)
            at("impl") -> parseImpl(m)
            at("mod") -> parseMod(m)
            at("use") -> parseUse(m)
            atAny("const", "static") -> parseConstant(m)
            at("type") -> parseTypeAlias(m)
            (atIdent() || atAny("self", "crate", "super")) && (at("!", 1) || at("::", 1)) -> {
                parseMacroCall(m)
                if (at(";")) advance()
                done(m, ::RsMacroCall)
            }
            else -> {
                if (pos == before) return false
                error("item expected")
                done(m) { PsiErrorElement("item expected") }
            }
        }
        return true
    }

    private fun parseMacroCall(m: Marker) {
        parsePath(PathMode.EXPR)
        expect("!")
        if (atIdent()) advance()
        if (atAny("(", "[", "{")) {
            val arg = mark()
            parseTokenTree()
            done(arg, ::RsMacroArgument)
        } else error("macro arguments expected")
    }

    private fun parseTokenTree() {
        val close = mapOf("(" to ")", "[" to "]", "{" to "}").getValue(la()!!.text)
        advance()
        while (!eof && !at(close)) if (atAny("(", "[", "{")) parseTokenTree() else if (atAny(")", "]", "}")) errorToken("unbalanced") else advance()
        expect(close)
    }

    private fun parseFunction(m: Marker) {
        advance()
        expectIdent()
        parseGenerics()
        parseParameters(closure = false)
        if (at("->")) {
            val r = mark()
            advance()
            parseType()
            done(r, ::RsRetType)
        }
        parseWhere()
        if (at(";")) advance() else parseBlock()
        done(m, ::RsFunction)
    }

    private fun parseParameters(closure: Boolean) {
        val m = mark()
        val close = if (closure) "|" else ")"
        if (closure && at("||")) {
            advance()
            done(m, ::RsValueParameterList)
            return
        }
        if (!expect(if (closure) "|" else "(")) return
        while (!eof && !at(close)) {
            val before = pos
            val p = mark()
            parseAttrs()
            if (!closure && (at("self") || at("&") && (at("self", 1) || at("mut", 1) && at("self", 2) || la(1)?.type == T.LIFETIME) || at("mut") && at("self", 1))) {
                while (!at("self")) advance()
                advance()
                if (at(":")) { advance(); parseType() }
                done(p, ::RsSelfParameter)
            } else {
                parsePat(top = false)
                if (at(":")) { advance(); parseType() } else if (!closure) error("':' expected")
                done(p, ::RsValueParameter)
            }
            if (!at(close)) expect(",")
            if (pos == before) errorToken("parameter expected")
        }
        expect(close)
        done(m, ::RsValueParameterList)
    }

    private fun skipBalanced(open: String, close: String) {
        var depth = 0
        do {
            if (at(open)) depth++ else if (at(close)) depth--
            advance()
        } while (!eof && depth > 0)
    }

    private fun parseGenerics() {
        if (!at("<")) return
        val m = mark()
        skipBalanced("<", ">")
        done(m, ::RsTypeParameterList)
    }

    private fun parseWhere() {
        if (!at("where")) return
        val m = mark()
        while (!eof && !atAny("{", ";")) advance()
        done(m, ::RsWhereClause)
    }

    private fun parseStruct(m: Marker) {
        advance()
        expectIdent()
        parseGenerics()
        parseWhere()
        when {
            at("{") -> parseBlockFields()
            at("(") -> { parseTupleFields(); parseWhere(); expect(";") }
            else -> expect(";")
        }
        done(m, ::RsStructItem)
    }

    private fun parseBlockFields() {
        val m = mark()
        advance()
        while (!eof && !at("}")) {
            val before = pos
            val f = markItem()
            parseAttrs()
            parseVis()
            expectIdent()
            expect(":")
            parseType()
            done(f, ::RsNamedFieldDecl)
            if (!at("}")) expect(",")
            if (pos == before) errorToken("field expected")
        }
        expect("}")
        done(m, ::RsBlockFields)
    }

    private fun parseTupleFields() {
        val m = mark()
        advance()
        while (!eof && !at(")")) {
            val before = pos
            val f = markItem()
            parseAttrs()
            parseVis()
            parseType()
            done(f, ::RsTupleFieldDecl)
            if (!at(")")) expect(",")
            if (pos == before) errorToken("field expected")
        }
        expect(")")
        done(m, ::RsTupleFields)
    }

    private fun parseEnum(m: Marker) {
        advance()
        expectIdent()
        parseGenerics()
        parseWhere()
        val body = mark()
        if (expect("{")) {
            while (!eof && !at("}")) {
                val before = pos
                val v = markItem()
                parseAttrs()
                expectIdent()
                if (at("{")) parseBlockFields() else if (at("(")) parseTupleFields()
                if (at("=")) { advance(); parseExpr() }
                done(v, ::RsEnumVariant)
                if (!at("}")) expect(",")
                if (pos == before) errorToken("variant expected")
            }
            expect("}")
        }
        done(body, ::RsEnumBody)
        done(m, ::RsEnumItem)
    }

    private fun parseMembers() {
        val m = mark()
        if (expect("{")) {
            while (!eof && !at("}")) if (!parseItem()) errorToken("member expected")
            expect("}")
        }
        done(m, ::RsMembers)
    }

    private fun parseTrait(m: Marker) {
        advance()
        expectIdent()
        parseGenerics()
        if (at(":")) {
            advance()
            val b = mark()
            parseBounds()
            done(b, ::RsTypeParamBounds)
        }
        parseWhere()
        parseMembers()
        done(m, ::RsTraitItem)
    }

    private fun parseBounds() {
        do {
            if (at("+")) advance()
            if (la()?.type == T.LIFETIME) advance() else {
                if (at("?")) advance()
                parseType()
            }
        } while (at("+"))
    }

    private fun parseImpl(m: Marker) {
        advance()
        parseGenerics()
        if (at("!")) advance()
        var n = 0
        var depth = 0
        var hasFor = false
        while (true) {
            val t = la(n++) ?: break
            if (isTok(t, "<")) depth++ else if (isTok(t, ">")) depth--
            else if (depth == 0 && (isTok(t, "{") || isTok(t, "where"))) break
            else if (depth == 0 && isTok(t, "for")) { hasFor = true; break }
        }
        if (hasFor) {
            val t = mark()
            parsePath(PathMode.TYPE)
            done(t, ::RsTraitRef)
            expect("for")
        }
        parseType()
        parseWhere()
        parseMembers()
        done(m, ::RsImplItem)
    }

    private fun parseMod(m: Marker) {
        advance()
        expectIdent()
        if (at("{")) {
            advance()
            while (!eof && !at("}")) {
                if (at("#") && at("!", 1)) parseAttr() else if (!parseItem()) errorToken("item expected")
            }
            expect("}")
        } else expect(";")
        done(m, ::RsModItem)
    }

    private fun parseUse(m: Marker) {
        advance()
        parseUseSpeck()
        expect(";")
        done(m, ::RsUseItem)
    }

    private fun parseUseSpeck() {
        val m = mark()
        if (atIdent() || atAny("self", "super", "crate", "::")) parsePath(PathMode.USE)
        if (at("::")) advance()
        when {
            at("*") -> advance()
            at("{") -> {
                val g = mark()
                advance()
                while (!eof && !at("}")) {
                    val before = pos
                    parseUseSpeck()
                    if (!at("}")) expect(",")
                    if (pos == before) errorToken("use expected")
                }
                expect("}")
                done(g, ::RsUseGroup)
            }
        }
        if (at("as")) {
            val a = mark()
            advance()
            expectIdent()
            done(a, ::RsAlias)
        }
        done(m, ::RsUseSpeck)
    }

    private fun parseConstant(m: Marker) {
        advance()
        if (at("mut")) advance()
        expectIdent()
        if (expect(":")) parseType()
        if (at("=")) { advance(); parseExpr() }
        expect(";")
        done(m, ::RsConstant)
    }

    private fun parseTypeAlias(m: Marker) {
        advance()
        expectIdent()
        parseGenerics()
        if (at(":")) { advance(); parseBounds() }
        if (at("=")) { advance(); parseType() }
        expect(";")
        done(m, ::RsTypeAlias)
    }

    // ---- types and paths ----

    private enum class PathMode { TYPE, EXPR, USE }

    private fun parseType() {
        val m = mark()
        when {
            atAny("&", "&&") -> {
                advance()
                if (la()?.type == T.LIFETIME) advance()
                if (at("mut")) advance()
                parseType()
            }
            at("*") -> { advance(); if (atAny("const", "mut")) advance(); parseType() }
            at("(") -> {
                advance()
                while (!eof && !at(")")) {
                    val before = pos
                    parseType()
                    if (!at(")")) expect(",")
                    if (pos == before) errorToken("type expected")
                }
                expect(")")
            }
            at("[") -> {
                advance()
                parseType()
                if (at(";")) { advance(); parseExpr() }
                expect("]")
            }
            at("!") -> advance()
            atAny("impl", "dyn") -> { advance(); parseBounds() }
            at("fn") -> {
                advance()
                if (at("(")) skipBalanced("(", ")")
                if (at("->")) { advance(); parseType() }
            }
            atIdent() || atAny("self", "Self", "super", "crate", "::") -> parsePath(PathMode.TYPE)
            else -> error("type expected")
        }
        done(m, ::RsTypeReference)
    }

    private fun parseTypeArguments() {
        val m = mark()
        advance()
        while (!eof && !at(">")) {
            val before = pos
            if (la()?.type == T.LIFETIME) advance()
            else if (atIdent() && at("=", 1)) { advance(); advance(); parseType() }
            else parseType()
            if (!at(">")) expect(",")
            if (pos == before) errorToken("type argument expected")
        }
        expect(">")
        done(m, ::RsTypeArgumentList)
    }

    private fun parsePath(mode: PathMode): Marker {
        val m = mark()
        if (at("::")) advance()
        if (atIdent() || atAny("self", "Self", "super", "crate")) advance() else error("identifier expected")
        fun typeArgs() {
            if (mode == PathMode.TYPE && at("<")) parseTypeArguments()
            else if (at("::") && at("<", 1)) { advance(); parseTypeArguments() }
            else if (mode == PathMode.TYPE && at("(")) {
                // Fn(A) -> B sugar
                skipBalanced("(", ")")
                if (at("->")) { advance(); parseType() }
            }
        }
        typeArgs()
        done(m, ::RsPath)
        while (at("::") && (atIdent(1) || at("self", 1) || at("super", 1) || at("Self", 1))) {
            advance()
            advance()
            typeArgs()
            done(m, ::RsPath)
        }
        return m
    }

    // ---- statements and expressions ----

    private fun parseBlock(): Marker {
        val m = mark()
        if (expect("{")) {
            while (!eof && !at("}")) {
                val before = pos
                parseStatement()
                if (pos == before) errorToken("statement expected")
            }
            expect("}")
        }
        return done(m, ::RsBlock)
    }

    private fun parseStatement() {
        val m = markItem()
        when {
            at(";") -> { advance(); done(m, ::RsEmptyStmt) }
            at("let") -> {
                advance()
                parsePat(top = true)
                if (at(":")) { advance(); parseType() }
                if (at("=")) {
                    advance()
                    parseExpr()
                    if (at("else")) { advance(); parseBlock() }
                }
                expect(";")
                done(m, ::RsLetDecl)
            }
            isItemStart() || at("#") && run { parseAttrs(); isItemStart() } -> parseItem(m)
            else -> {
                val hasAttrs = m.start < pos
                val blockLike = atAny("if", "match", "loop", "while", "for", "{", "unsafe")
                parseExpr() ?: error("expression expected")
                when {
                    at(";") -> { advance(); done(m, ::RsExprStmt) }
                    at("}") && !hasAttrs -> Unit
                    blockLike || at("}") -> done(m, ::RsExprStmt)
                    else -> { error("';' expected"); done(m, ::RsExprStmt) }
                }
            }
        }
    }

    private fun parseExpr(noStruct: Boolean = false): Marker? {
        val left = parseRange(noStruct) ?: return null
        val assign = listOf("=", "+=", "-=", "*=", "/=", "%=", "^=", "&=", "|=").firstOrNull { at(it) } ?: return left
        val op = mark()
        advance()
        done(op, ::RsBinaryOp)
        parseExpr(noStruct) ?: error("expression expected")
        return done(left, ::RsBinaryExpr)
    }

    private fun atRangeOp() = atAny("..", "...", "..=")
    private fun canStartExpr() = !eof && !atAny(")", "]", "}", ",", ";", "=>", "{") && !at("=")

    private fun parseRange(noStruct: Boolean): Marker? {
        if (atRangeOp()) {
            val m = mark()
            advance()
            if (canStartExpr()) parseBinary(0, noStruct)
            return done(m, ::RsRangeExpr)
        }
        val left = parseBinary(0, noStruct) ?: return null
        if (!atRangeOp()) return left
        advance()
        if (canStartExpr() && !(noStruct && at("{"))) parseBinary(0, noStruct)
        return done(left, ::RsRangeExpr)
    }

    /** The binary operator here with its precedence and the number of tokens it spans. */
    private fun binaryOp(): Pair<Int, Int>? = when {
        at("||") -> 1 to 1
        at("&&") -> 2 to 1
        adjacent("<", "=") || adjacent(">", "=") -> 3 to 2
        atAny("==", "!=") -> 3 to 1
        adjacent("<", "<") || adjacent(">", ">") -> 7 to 2
        atAny("<", ">") -> 3 to 1
        at("|") -> 4 to 1
        at("^") -> 5 to 1
        at("&") -> 6 to 1
        atAny("+", "-") -> 8 to 1
        atAny("*", "/", "%") -> 9 to 1
        at("as") -> 10 to 1
        else -> null
    }

    private fun parseBinary(minPrecedence: Int, noStruct: Boolean): Marker? {
        val left = parseUnary(noStruct) ?: return null
        while (true) {
            val (precedence, length) = binaryOp() ?: break
            if (precedence < minPrecedence) break
            if (at("as")) {
                advance()
                parseType()
                done(left, ::RsCastExpr)
                continue
            }
            val op = mark()
            repeat(length) { advance() }
            done(op, ::RsBinaryOp)
            parseBinary(precedence + 1, noStruct) ?: error("expression expected")
            done(left, ::RsBinaryExpr)
        }
        return left
    }

    private fun parseUnary(noStruct: Boolean): Marker? {
        if (atAny("-", "!", "*", "&", "&&")) {
            val m = mark()
            advance()
            if (at("mut")) advance()
            parseUnary(noStruct) ?: error("expression expected")
            return done(m, ::RsUnaryExpr)
        }
        val atom = parseAtom(noStruct) ?: return null
        while (true) {
            when {
                at("(") -> {
                    parseArguments()
                    done(atom, ::RsCallExpr)
                }
                at(".") -> {
                    advance()
                    val member = mark()
                    if (atIdent() && (at("(", 1) || at("::", 1))) {
                        advance()
                        if (at("::") && at("<", 1)) { advance(); parseTypeArguments() }
                        parseArguments()
                        done(member, ::RsMethodCall)
                    } else {
                        if (atIdent() || la()?.type == T.INTEGER_LITERAL || at("await")) advance() else error("field name expected")
                        done(member, ::RsFieldLookup)
                    }
                    done(atom, ::RsDotExpr)
                }
                at("[") -> {
                    advance()
                    parseExpr()
                    expect("]")
                    done(atom, ::RsIndexExpr)
                }
                at("?") -> { advance(); done(atom, ::RsTryExpr) }
                else -> return atom
            }
        }
    }

    private fun parseArguments() {
        val m = mark()
        advance()
        while (!eof && !at(")")) {
            val before = pos
            parseExpr() ?: error("expression expected")
            if (!at(")")) expect(",")
            if (pos == before) errorToken("argument expected")
        }
        expect(")")
        done(m, ::RsValueArgumentList)
    }

    private val literalTypes = setOf(
        T.INTEGER_LITERAL, T.FLOAT_LITERAL, T.STRING_LITERAL, T.BYTE_STRING_LITERAL, T.RAW_STRING_LITERAL,
        T.CHAR_LITERAL, T.BYTE_LITERAL,
    )

    private fun parseAtom(noStruct: Boolean): Marker? {
        val m = mark()
        val t = la() ?: return null
        when {
            t.type in literalTypes || atAny("true", "false") -> { advance(); return done(m, ::RsLitExpr) }
            at("(") -> {
                advance()
                if (at(")")) { advance(); return done(m, ::RsUnitExpr) }
                parseExpr()
                if (at(")")) { advance(); return done(m, ::RsParenExpr) }
                while (at(",")) {
                    advance()
                    if (!at(")")) parseExpr() ?: error("expression expected")
                }
                expect(")")
                return done(m, ::RsTupleExpr)
            }
            at("[") -> {
                advance()
                while (!eof && !at("]")) {
                    val before = pos
                    parseExpr() ?: error("expression expected")
                    if (at(";")) { advance(); parseExpr() } else if (!at("]")) expect(",")
                    if (pos == before) errorToken("expression expected")
                }
                expect("]")
                return done(m, ::RsArrayExpr)
            }
            at("{") || at("unsafe") && at("{", 1) -> {
                if (at("unsafe")) advance()
                parseBlock()
                return done(m, ::RsBlockExpr)
            }
            at("if") -> return parseIf()
            at("match") -> {
                advance()
                parseExpr(noStruct = true) ?: error("expression expected")
                val body = mark()
                if (expect("{")) {
                    while (!eof && !at("}")) {
                        val before = pos
                        parseMatchArm()
                        if (pos == before) errorToken("match arm expected")
                    }
                    expect("}")
                }
                done(body, ::RsMatchBody)
                return done(m, ::RsMatchExpr)
            }
            at("loop") -> { advance(); parseBlock(); return done(m, ::RsLoopExpr) }
            at("while") -> { advance(); parseCondition(); parseBlock(); return done(m, ::RsWhileExpr) }
            at("for") -> {
                advance()
                parsePat(top = true)
                expect("in")
                parseExpr(noStruct = true)
                parseBlock()
                return done(m, ::RsForExpr)
            }
            atAny("|", "||") || at("move") && atAny("|", "||") -> {
                if (at("move")) advance()
                parseParameters(closure = true)
                if (at("->")) {
                    val r = mark()
                    advance()
                    parseType()
                    done(r, ::RsRetType)
                    parseBlock()
                } else parseExpr() ?: error("expression expected")
                return done(m, ::RsLambdaExpr)
            }
            at("return") || at("break") -> {
                val isReturn = at("return")
                advance()
                if (la()?.type == T.LIFETIME) advance()
                if (canStartExpr()) parseExpr(noStruct)
                return done(m, if (isReturn) ::RsRetExpr else ::RsBreakExpr)
            }
            at("continue") -> {
                advance()
                if (la()?.type == T.LIFETIME) advance()
                return done(m, ::RsContExpr)
            }
            t.type == T.IDENTIFIER || atAny("self", "Self", "super", "crate", "::") -> {
                parsePath(PathMode.EXPR)
                if (at("!") && !at("=", 1)) {
                    advance()
                    val arg = mark()
                    if (atAny("(", "[", "{")) parseTokenTree() else error("macro arguments expected")
                    done(arg, ::RsMacroArgument)
                    done(m, ::RsMacroCall)
                    return done(m, ::RsMacroExpr)
                }
                if (at("{") && !noStruct) {
                    parseStructLiteralBody()
                    return done(m, ::RsStructLiteral)
                }
                return done(m, ::RsPathExpr)
            }
            else -> return null
        }
    }

    private fun parseStructLiteralBody() {
        val m = mark()
        advance()
        while (!eof && !at("}")) {
            val before = pos
            if (at("..")) {
                advance()
                parseExpr()
            } else {
                val f = mark()
                if (atIdent() || la()?.type == T.INTEGER_LITERAL) advance() else error("field name expected")
                if (at(":")) { advance(); parseExpr() ?: error("expression expected") }
                done(f, ::RsStructLiteralField)
            }
            if (!at("}")) expect(",")
            if (pos == before) errorToken("field expected")
        }
        expect("}")
        done(m, ::RsStructLiteralBody)
    }

    private fun parseCondition() {
        val c = mark()
        if (at("let")) {
            advance()
            parsePat(top = true)
            expect("=")
        }
        parseExpr(noStruct = true) ?: error("condition expected")
        done(c, ::RsCondition)
    }

    private fun parseIf(): Marker {
        val m = mark()
        advance()
        parseCondition()
        parseBlock()
        if (at("else")) {
            val e = mark()
            advance()
            if (at("if")) parseIf() else parseBlock()
            done(e, ::RsElseBranch)
        }
        return done(m, ::RsIfExpr)
    }

    private fun parseMatchArm() {
        val m = markItem()
        parseAttrs()
        parsePat(top = true)
        if (at("if")) {
            val g = mark()
            advance()
            parseExpr()
            done(g, ::RsMatchArmGuard)
        }
        expect("=>")
        val blockLike = at("{")
        parseExpr() ?: error("expression expected")
        if (at(",")) advance() else if (!at("}") && !blockLike) error("',' expected")
        done(m, ::RsMatchArm)
    }

    // ---- patterns ----

    private fun parsePat(top: Boolean) {
        val m = mark()
        if (top && at("|")) advance()
        parseSinglePat()
        if (top && at("|")) {
            while (at("|")) { advance(); parseSinglePat() }
            done(m, ::RsOrPat)
        }
    }

    private fun parseSinglePat() {
        val m = mark()
        val t = la()
        when {
            t == null -> error("pattern expected")
            t.type == T.IDENTIFIER && t.text == "_" || at("..") -> { advance(); done(m, ::RsPatWild) }
            atAny("&", "&&") -> { advance(); if (at("mut")) advance(); parseSinglePat(); done(m, ::RsPatRef) }
            at("(") -> {
                advance()
                while (!eof && !at(")")) {
                    val before = pos
                    parsePat(top = true)
                    if (!at(")")) expect(",")
                    if (pos == before) errorToken("pattern expected")
                }
                expect(")")
                done(m, ::RsPatTup)
            }
            t.type in literalTypes || atAny("true", "false", "-") -> {
                if (at("-")) advance()
                advance()
                if (atRangeOp()) { advance(); if (la()?.type in literalTypes) advance() }
                done(m, ::RsPatConst)
            }
            atAny("ref", "mut") || t.type == T.IDENTIFIER && !atAny("::", "(", "{", "!", "..=", "...", n = 1) -> {
                val b = mark()
                while (atAny("ref", "mut")) advance()
                expectIdent()
                done(b, ::RsPatBinding)
                if (at("@")) { advance(); parseSinglePat() }
                done(m, ::RsPatIdent)
            }
            t.type == T.IDENTIFIER || atAny("self", "Self", "super", "crate", "::") -> {
                parsePath(PathMode.EXPR)
                when {
                    at("(") -> {
                        advance()
                        while (!eof && !at(")")) {
                            val before = pos
                            parsePat(top = true)
                            if (!at(")")) expect(",")
                            if (pos == before) errorToken("pattern expected")
                        }
                        expect(")")
                        done(m, ::RsPatTupleStruct)
                    }
                    at("{") -> {
                        advance()
                        while (!eof && !at("}")) {
                            val before = pos
                            val f = mark()
                            if (at("..")) advance() else if (atIdent() && at(":", 1)) {
                                advance(); advance(); parsePat(top = true)
                            } else {
                                val b = mark()
                                while (atAny("ref", "mut")) advance()
                                expectIdent()
                                done(b, ::RsPatBinding)
                            }
                            done(f, ::RsPatField)
                            if (!at("}")) expect(",")
                            if (pos == before) errorToken("field expected")
                        }
                        expect("}")
                        done(m, ::RsPatStruct)
                    }
                    else -> done(m, ::RsPatConst)
                }
            }
            else -> errorToken("pattern expected")
        }
    }

    private fun atAny(vararg texts: String, n: Int): Boolean = texts.any { at(it, n) }

    // ---- tree ----

    private fun build(root: PsiElement) {
        class Frame(val element: PsiElement, val node: Node?)
        fun Frame.contains(n: Node): Boolean {
            val t = node ?: return true
            if (t.start > n.start || n.end > t.end) return false
            return !n.isEmpty || n.markSeq > t.markSeq && n.markSeq < t.doneSeq
        }
        val sorted = nodes.sortedWith { a, b ->
            when {
                a.start != b.start -> a.start.compareTo(b.start)
                a.isEmpty != b.isEmpty -> {
                    val (empty, other) = if (a.isEmpty) a to b else b to a
                    val emptyFirst = if (empty.markSeq > other.markSeq) 1 else -1
                    if (a.isEmpty) emptyFirst else -emptyFirst
                }
                a.end != b.end -> b.end.compareTo(a.end)
                a.isEmpty -> a.doneSeq.compareTo(b.doneSeq)
                else -> b.doneSeq.compareTo(a.doneSeq)
            }
        }
        val stack = ArrayDeque<Frame>()
        stack.addLast(Frame(root, null))
        var t = 0
        fun emitUntil(limit: Int) {
            while (t < limit) {
                while (stack.last().node.let { it != null && it.end <= t }) stack.removeLast()
                stack.last().element.addChild(leaf(tokens[t]))
                t++
            }
        }
        for (n in sorted) {
            emitUntil(n.start)
            while (!stack.last().contains(n)) stack.removeLast()
            val element = stack.last().element.addChild(n.create())
            if (!n.isEmpty) stack.addLast(Frame(element, n))
        }
        emitUntil(tokens.size)
    }

    private fun leaf(token: RsToken): PsiElement = when {
        token.type == PsiWhiteSpace.WHITE_SPACE -> PsiWhiteSpace(token.text)
        token.type in RS_COMMENTS -> PsiComment(token.type, token.text)
        else -> LeafPsiElement(token.type, token.text)
    }

    companion object {
        /** Parses [text] as a file's contents into [root]. */
        fun parseFile(text: String, root: PsiElement) {
            val parser = RsParser(RsLexer.tokenize(text))
            parser.parseFile()
            parser.build(root)
        }
    }
}
