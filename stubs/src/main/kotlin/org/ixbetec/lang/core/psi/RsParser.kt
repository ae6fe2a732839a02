// Stand-in for the Rust language core's parser: a small recursive-descent parser building a full-fidelity tree (every token is a leaf; syntax errors become PsiErrorElements).
package org.ixbetec.lang.core.psi

import org.ixbetec.lang.core.psi.RsElementTypes as T
import com.intellij.psi.*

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
    return tokens.subList(pos, tokens.size).asSequence().filter { !it.isTrivia }.elementAtOrNull(n)
  }

  private val eof get() = la() == null
  private fun isTok(t: RsToken?, text: String) = t != null && t.type == (T.KEYWORDS[text] ?: T.PUNCTUATION[text])
  private fun at(text: String, n: Int = 0) = isTok(la(n), text)
  private fun atAny(vararg texts: String, n: Int = 0) = texts.any { at(it, n) }
  private fun atIdent(n: Int = 0) = la(n)?.type == T.IDENTIFIER
  private fun atPathStart(n: Int = 0) = atIdent(n) || atAny("self", "Self", "super", "crate", "::", n = n)
  private fun atLiteral() = la()?.type in literalTypes || atAny("true", "false")
  private fun atLifetime() = la()?.type == T.LIFETIME

  private fun adjacent(first: String, second: String) = at(first) && pos + 1 < tokens.size && isTok(tokens[pos + 1], second)

  private fun advance() {
    skipTrivia()
    if (pos < tokens.size) pos++
    lastEnd = pos
  }

  private fun skip(text: String) = at(text).also { if (it) advance() }

  private fun mark(): Marker {
    skipTrivia()
    return Marker(pos, seq++)
  }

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

  private fun expect(text: String) = skip(text).also { if (!it) error("'$text' expected") }

  private fun expectIdent() {
    if (atIdent()) advance() else error("identifier expected")
  }

  private fun expr(noStruct: Boolean = false) {
    parseExpr(noStruct) ?: error("expression expected")
  }

  private fun list(close: String, separator: String = ",", element: () -> Unit) {
    while (!eof && !at(close)) {
      val before = pos
      element()
      if (!at(close) && separator.isNotEmpty()) expect(separator)
      if (pos == before) errorToken("unexpected token")
    }
    expect(close)
  }

  private fun wrap(create: () -> PsiElement, body: () -> Unit) {
    val m = mark()
    body()
    done(m, create)
  }

  private fun parseAttrs() {
    while (at("#")) {
      val m = mark()
      val inner = at("!", 1)
      advance()
      if (inner) advance()
      if (skip("[")) wrap(::RsMetaItem) {
        if (atIdent() || at("crate")) advance()
        while (!eof && !at("]")) if (atAny("(", "[", "{")) parseTokenTree() else advance()
      }
      expect("]")
      done(m, if (inner) ::RsInnerAttr else ::RsOuterAttr)
    }
  }

  private fun isItemStart(): Boolean {
    var n = 0
    while (atAny("pub", "unsafe", "async", n = n)) n++
    if (at("(", n) || atAny("const", "unsafe", n = n) && at("{", n + 1)) return false
    return atAny("fn", "struct", "enum", "trait", "impl", "mod", "use", "const", "static", "type", n = n) ||
      n == 0 && la()?.text == "macro_rules" && at("!", 1)
  }

  private fun parseItem(m: Marker = markItem()): Boolean {
    val before = pos
    parseAttrs()
    if (at("pub")) wrap(::RsVis) {
      advance()
      if (at("(") && atAny("crate", "super", "self", "in", n = 1)) parseTokenTree()
    }
    while (atAny("unsafe", "async")) advance()
    val create: () -> PsiElement = when {
      skip("fn") -> {
        expectIdent()
        parseGenerics()
        parseParameters(closure = false)
        if (at("->")) wrap(::RsRetType) { advance(); parseType() }
        parseWhere()
        if (!skip(";")) parseBlock()
        ::RsFunction
      }
      skip("struct") -> {
        expectIdent()
        parseGenerics()
        parseWhere()
        if (at("{")) parseFields(named = true) else {
          if (at("(")) parseFields(named = false)
          parseWhere()
          expect(";")
        }
        ::RsStructItem
      }
      skip("enum") -> {
        expectIdent()
        parseGenerics()
        parseWhere()
        wrap(::RsEnumBody) {
          if (expect("{")) list("}") {
            val v = markItem()
            parseAttrs()
            expectIdent()
            if (at("{")) parseFields(named = true) else if (at("(")) parseFields(named = false)
            if (skip("=")) expr()
            done(v, ::RsEnumVariant)
          }
        }
        ::RsEnumItem
      }
      skip("trait") -> {
        expectIdent()
        parseGenerics()
        if (skip(":")) wrap(::RsTypeParamBounds) { parseBounds() }
        parseWhere()
        parseMembers()
        ::RsTraitItem
      }
      skip("impl") -> {
        parseGenerics()
        skip("!")
        var n = 0
        var depth = 0
        while (la(n) != null && (depth > 0 || !atAny("{", "where", "for", n = n))) {
          if (at("<", n)) depth++ else if (at(">", n)) depth--
          n++
        }
        if (at("for", n)) {
          wrap(::RsTraitRef) { parsePath(type = true) }
          expect("for")
        }
        parseType()
        parseWhere()
        parseMembers()
        ::RsImplItem
      }
      skip("mod") -> {
        expectIdent()
        if (skip("{")) list("}", "") { if (!parseItem()) errorToken("item expected") } else expect(";")
        ::RsModItem
      }
      skip("use") -> {
        parseUseSpeck()
        expect(";")
        ::RsUseItem
      }
      atAny("const", "static") -> {
        advance()
        skip("mut")
        expectIdent()
        if (expect(":")) parseType()
        if (skip("=")) expr()
        expect(";")
        ::RsConstant
      }
      skip("type") -> {
        expectIdent()
        parseGenerics()
        if (skip(":")) parseBounds()
        if (skip("=")) parseType()
        expect(";")
        ::RsTypeAlias
      }
      atPathStart() && atAny("!", "::", n = 1) -> {
        parseMacroCall()
        skip(";")
        ::RsMacroCall
      }
      else -> {
        // An item that no branch above knows, such as extern crate foo;, an extern block or a
        // union, consumes nothing and returns false, so the caller turns its first token into an
        // "item expected" error, though Rust accepts these items.
        if (pos == before) return false
        error("item expected")
        return true.also { done(m) { PsiErrorElement("item expected") } }
      }
    }
    done(m, create)
    return true
  }

  private fun parseMacroCall() {
    parsePath(type = false)
    expect("!")
    if (atIdent()) advance()
    if (atAny("(", "[", "{")) wrap(::RsMacroArgument) { parseTokenTree() } else error("macro arguments expected")
  }

  private fun parseTokenTree() {
    val close = mapOf("(" to ")", "[" to "]", "{" to "}").getValue(la()!!.text)
    advance()
    while (!eof && !at(close)) if (atAny("(", "[", "{")) parseTokenTree() else if (atAny(")", "]", "}")) errorToken("unbalanced") else advance()
    expect(close)
  }

  private fun parseParameters(closure: Boolean) = wrap(::RsValueParameterList) {
    if (closure && skip("||")) return@wrap
    val close = if (closure) "|" else ")"
    if (expect(if (closure) "|" else "(")) list(close) {
      val p = mark()
      parseAttrs()
      if (!closure && (at("self") || atAny("&", "mut") && (at("self", 1) || at("mut", 1) && at("self", 2) || la(1)?.type == T.LIFETIME))) {
        while (!skip("self")) advance()
        if (skip(":")) parseType()
        done(p, ::RsSelfParameter)
      } else {
        parsePat(top = false)
        if (skip(":")) parseType() else if (!closure) error("':' expected")
        done(p, ::RsValueParameter)
      }
    }
  }

  private fun skipBalanced(open: String, close: String) {
    var depth = 0
    do {
      if (at(open)) depth++ else if (at(close)) depth--
      advance()
    } while (!eof && depth > 0)
  }

  private fun parseGenerics() {
    // Generic parameters are consumed as a flat run of tokens up to the balancing >, so
    // RsTypeParameterList holds no parameter or bound elements, unlike a full Rust parser, which
    // builds one per parameter.
    if (at("<")) wrap(::RsTypeParameterList) { skipBalanced("<", ">") }
  }

  private fun parseWhere() {
    // Where predicates are not split into elements either; every token up to the next { or ; lands
    // directly in RsWhereClause.
    if (at("where")) wrap(::RsWhereClause) { while (!eof && !atAny("{", ";")) advance() }
  }

  private fun parseFields(named: Boolean) = wrap(if (named) ::RsBlockFields else ::RsTupleFields) {
    advance()
    list(if (named) "}" else ")") {
      val f = markItem()
      parseAttrs()
      if (at("pub")) wrap(::RsVis) { advance() }
      if (named) {
        expectIdent()
        expect(":")
      }
      parseType()
      done(f, if (named) ::RsNamedFieldDecl else ::RsTupleFieldDecl)
    }
  }

  private fun parseMembers() = wrap(::RsMembers) {
    if (expect("{")) list("}", "") { if (!parseItem()) errorToken("member expected") }
  }

  private fun parseBounds() {
    do {
      if (atLifetime()) advance() else {
        skip("?")
        parseType()
      }
    } while (skip("+"))
  }

  private fun parseUseSpeck(): Unit = wrap(::RsUseSpeck) {
    if (atPathStart()) parsePath(type = false)
    skip("::")
    if (!skip("*") && at("{")) wrap(::RsUseGroup) { advance(); list("}") { parseUseSpeck() } }
    if (at("as")) wrap(::RsAlias) { advance(); expectIdent() }
  }

  private fun parseType(): Unit = wrap(::RsTypeReference) {
    when {
      atAny("&", "&&", "*") -> {
        advance()
        if (atLifetime()) advance()
        if (!skip("mut")) skip("const")
        parseType()
      }
      skip("(") -> list(")") { parseType() }
      skip("[") -> {
        parseType()
        if (skip(";")) expr()
        expect("]")
      }
      skip("!") -> Unit
      atAny("impl", "dyn") -> { advance(); parseBounds() }
      // A function pointer type such as fn(u8) -> u8, or a qualified path such as <T as
      // Trait>::Out, reaches the error branch below, though Rust accepts both.
      atPathStart() -> parsePath(type = true)
      else -> error("type expected")
    }
  }

  private fun parseTypeArguments() = wrap(::RsTypeArgumentList) {
    advance()
    list(">") {
      if (atLifetime()) advance() else {
        if (atIdent() && at("=", 1)) repeat(2) { advance() }
        parseType()
      }
    }
  }

  private fun parsePath(type: Boolean): Marker {
    val m = mark()
    skip("::")
    var first = true
    while (first || at("::") && (atIdent(1) || atAny("self", "super", "Self", n = 1))) {
      if (!first) advance()
      first = false
      if (atPathStart()) advance() else error("identifier expected")
      when {
        type && at("<") -> parseTypeArguments()
        at("::") && at("<", 1) -> { advance(); parseTypeArguments() }
      }
      done(m, ::RsPath)
    }
    return m
  }

  private fun parseBlock() = wrap(::RsBlock) {
    if (expect("{")) list("}", "") { parseStatement() }
  }

  private fun parseStatement() {
    val m = markItem()
    when {
      skip(";") -> done(m, ::RsEmptyStmt)
      skip("let") -> {
        parsePat(top = true)
        if (skip(":")) parseType()
        if (skip("=")) expr()
        expect(";")
        done(m, ::RsLetDecl)
      }
      isItemStart() || at("#") && run { parseAttrs(); isItemStart() } -> parseItem(m)
      else -> {
        val hasAttrs = m.start < pos
        val blockLike = atAny("if", "match", "loop", "while", "for", "{", "unsafe")
        expr()
        when {
          skip(";") -> done(m, ::RsExprStmt)
          at("}") -> if (hasAttrs) done(m, ::RsExprStmt)
          blockLike -> done(m, ::RsExprStmt)
          else -> { error("';' expected"); done(m, ::RsExprStmt) }
        }
      }
    }
  }

  private fun parseExpr(noStruct: Boolean = false): Marker? {
    val left = parseRange(noStruct) ?: return null
    if (!atAny("=", "+=", "-=", "*=", "/=", "%=", "^=", "&=", "|=")) return left
    wrap(::RsBinaryOp) { advance() }
    expr(noStruct)
    return done(left, ::RsBinaryExpr)
  }

  private fun atRangeOp() = atAny("..", "...", "..=")
  private fun canStartExpr(noStruct: Boolean) = !eof && !atAny(")", "]", "}", ",", ";", "=>", "=") && !(noStruct && at("{"))

  private fun parseRange(noStruct: Boolean): Marker? {
    val left = if (atRangeOp()) mark() else parseBinary(0, noStruct) ?: return null
    if (!atRangeOp()) return left
    advance()
    if (canStartExpr(noStruct)) parseBinary(0, noStruct)
    return done(left, ::RsRangeExpr)
  }

  private fun binaryOp(): Pair<Int, Int>? = when {
    at("||") -> 1 to 1
    at("&&") -> 2 to 1
    adjacent("<", "=") || adjacent(">", "=") -> 3 to 2
    adjacent("<", "<") || adjacent(">", ">") -> 7 to 2
    // Comparisons get precedence 3, and the right side is parsed at 4, so the loop in parseBinary
    // keeps going and a < b < c builds (a < b) < c without an error, while Rust's grammar makes
    // comparison operators non-associative and rejects the chain.
    atAny("==", "!=", "<", ">") -> 3 to 1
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
      if (skip("as")) {
        parseType()
        done(left, ::RsCastExpr)
        continue
      }
      wrap(::RsBinaryOp) { repeat(length) { advance() } }
      parseBinary(precedence + 1, noStruct) ?: error("expression expected")
      done(left, ::RsBinaryExpr)
    }
    return left
  }

  private fun parseUnary(noStruct: Boolean): Marker? {
    if (atAny("-", "!", "*", "&", "&&")) {
      val m = mark()
      advance()
      skip("mut")
      parseUnary(noStruct) ?: error("expression expected")
      return done(m, ::RsUnaryExpr)
    }
    val atom = parseAtom(noStruct) ?: return null
    while (true) {
      when {
        at("(") -> { parseArguments(); done(atom, ::RsCallExpr) }
        skip(".") -> {
          val member = mark()
          if (atIdent() && atAny("(", "::", n = 1)) {
            advance()
            if (at("::")) { advance(); parseTypeArguments() }
            parseArguments()
            done(member, ::RsMethodCall)
          } else {
            if (atIdent() || la()?.type == T.INTEGER_LITERAL || at("await")) advance() else error("field name expected")
            done(member, ::RsFieldLookup)
          }
          done(atom, ::RsDotExpr)
        }
        skip("[") -> { expr(); expect("]"); done(atom, ::RsIndexExpr) }
        skip("?") -> done(atom, ::RsTryExpr)
        else -> return atom
      }
    }
  }

  private fun parseArguments() = wrap(::RsValueArgumentList) { advance(); list(")") { expr() } }

  private val literalTypes = setOf(
    T.INTEGER_LITERAL, T.FLOAT_LITERAL, T.STRING_LITERAL, T.BYTE_STRING_LITERAL, T.RAW_STRING_LITERAL,
    T.CHAR_LITERAL, T.BYTE_LITERAL,
  )

  private fun parseAtom(noStruct: Boolean): Marker? {
    val m = mark()
    val create: () -> PsiElement = when {
      atLiteral() -> { advance(); ::RsLitExpr }
      skip("(") -> when {
        skip(")") -> ::RsUnitExpr
        else -> {
          expr()
          if (skip(")")) ::RsParenExpr else {
            while (skip(",")) if (!at(")")) expr()
            expect(")")
            ::RsTupleExpr
          }
        }
      }
      skip("[") -> {
        list("]", "") {
          expr()
          if (skip(";")) expr() else if (!at("]")) expect(",")
        }
        ::RsArrayExpr
      }
      // Only a plain or unsafe block is taken here; an async block such as async move { .. }
      // matches no branch and returns null, which ends in "expression expected", though Rust
      // accepts it.
      at("{") || at("unsafe") && at("{", 1) -> { skip("unsafe"); parseBlock(); ::RsBlockExpr }
      at("if") -> return parseIf()
      skip("match") -> {
        expr(noStruct = true)
        wrap(::RsMatchBody) { if (expect("{")) list("}", "") { parseMatchArm() } }
        ::RsMatchExpr
      }
      // A loop label such as 'a: before loop, while or for is not parsed; the lifetime finds no
      // atom and ends up in error elements, though Rust accepts labeled loops.
      skip("loop") -> { parseBlock(); ::RsLoopExpr }
      skip("while") -> { parseCondition(); parseBlock(); ::RsWhileExpr }
      skip("for") -> {
        parsePat(top = true)
        expect("in")
        expr(noStruct = true)
        parseBlock()
        ::RsForExpr
      }
      atAny("|", "||") || at("move") && atAny("|", "||", n = 1) -> {
        skip("move")
        parseParameters(closure = true)
        if (at("->")) {
          wrap(::RsRetType) { advance(); parseType() }
          parseBlock()
        } else expr()
        ::RsLambdaExpr
      }
      atAny("return", "break") -> {
        val isReturn = at("return")
        advance()
        if (atLifetime()) advance()
        if (canStartExpr(noStruct)) parseExpr(noStruct)
        if (isReturn) ::RsRetExpr else ::RsBreakExpr
      }
      skip("continue") -> { if (atLifetime()) advance(); ::RsContExpr }
      atPathStart() -> {
        parsePath(type = false)
        when {
          at("!") && !at("=", 1) -> {
            advance()
            if (atAny("(", "[", "{")) wrap(::RsMacroArgument) { parseTokenTree() } else error("macro arguments expected")
            done(m, ::RsMacroCall)
            ::RsMacroExpr
          }
          at("{") && !noStruct -> {
            wrap(::RsStructLiteralBody) {
              advance()
              list("}") {
                if (skip("..")) expr() else wrap(::RsStructLiteralField) {
                  if (atIdent() || la()?.type == T.INTEGER_LITERAL) advance() else error("field name expected")
                  if (skip(":")) expr()
                }
              }
            }
            ::RsStructLiteral
          }
          else -> ::RsPathExpr
        }
      }
      else -> return null
    }
    return done(m, create)
  }

  private fun parseCondition() = wrap(::RsCondition) {
    if (skip("let")) {
      parsePat(top = true)
      expect("=")
    }
    expr(noStruct = true)
  }

  private fun parseIf(): Marker {
    val m = mark()
    advance()
    parseCondition()
    parseBlock()
    if (at("else")) wrap(::RsElseBranch) {
      advance()
      if (at("if")) parseIf() else parseBlock()
    }
    return done(m, ::RsIfExpr)
  }

  private fun parseMatchArm() {
    val m = markItem()
    parseAttrs()
    parsePat(top = true)
    if (at("if")) wrap(::RsMatchArmGuard) { advance(); expr() }
    expect("=>")
    val blockLike = at("{")
    expr()
    if (!skip(",") && !at("}") && !blockLike) error("',' expected")
    done(m, ::RsMatchArm)
  }

  private fun parsePat(top: Boolean) {
    val m = mark()
    if (top) skip("|")
    parseSinglePat()
    if (top && at("|")) {
      while (skip("|")) parseSinglePat()
      done(m, ::RsOrPat)
    }
  }

  private fun parseBinding() = wrap(::RsPatBinding) {
    while (atAny("ref", "mut")) advance()
    expectIdent()
  }

  private fun parseSinglePat() {
    val m = mark()
    val t = la() ?: return error("pattern expected")
    val create: () -> PsiElement = when {
      t.type == T.IDENTIFIER && t.text == "_" || skip("..") -> { if (t.text == "_") advance(); ::RsPatWild }
      atAny("&", "&&") -> { advance(); skip("mut"); parseSinglePat(); ::RsPatRef }
      skip("(") -> { list(")") { parsePat(top = true) }; ::RsPatTup }
      // Only a single literal, optionally negated, is taken; a range pattern such as 1..=5 or
      // A..=B stops before ..= and leaves it to the caller, which reports an error, whereas Rust
      // accepts range patterns.
      atLiteral() || at("-") -> {
        skip("-")
        advance()
        ::RsPatConst
      }
      atAny("ref", "mut") || atIdent() && !atAny("::", "(", "{", "!", "..=", "...", n = 1) -> {
        parseBinding()
        ::RsPatIdent
      }
      atPathStart() -> {
        parsePath(type = false)
        when {
          // No branch reads a brace after the path, so a struct pattern such as Point { x, .. }
          // leaves the brace unparsed. A slice pattern such as [a, b] falls through to errorToken.
          // Rust accepts both.
          skip("(") -> { list(")") { parsePat(top = true) }; ::RsPatTupleStruct }
          else -> ::RsPatConst
        }
      }
      else -> return errorToken("pattern expected")
    }
    done(m, create)
  }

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
          if (empty.markSeq > other.markSeq == a.isEmpty) 1 else -1
        }
        a.end != b.end -> b.end.compareTo(a.end)
        a.isEmpty -> a.doneSeq.compareTo(b.doneSeq)
        else -> b.doneSeq.compareTo(a.doneSeq)
      }
    }
    val stack = ArrayDeque(listOf(Frame(root, null)))
    var t = 0
    fun emitUntil(limit: Int) {
      while (t < limit) {
        while (stack.last().node.let { it != null && it.end <= t }) stack.removeLast()
        val token = tokens[t++]
        stack.last().element.addChild(
          when {
            token.type == PsiWhiteSpace.WHITE_SPACE -> PsiWhiteSpace(token.text)
            token.type in RS_COMMENTS -> PsiComment(token.type, token.text)
            else -> LeafPsiElement(token.type, token.text)
          }
        )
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

  companion object {
    fun parseFile(text: String, root: PsiElement) {
      val parser = RsParser(RsLexer.tokenize(text))
      with(parser) {
        while (!eof) {
          if (at("#") && at("!", 1)) parseAttrs() else if (!parseItem()) errorToken("item expected")
        }
        build(root)
      }
    }
  }
}
