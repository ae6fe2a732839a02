/*
 * Tests the Rust full-line completion extensions: the correctness checker on suggestions typed
 * into a small function, the string literal supporter on strings, quotes and comments, and the
 * import fixer. Each extension is looked up by point name and must be registered exactly once,
 * since single() throws otherwise.
 */
package com.jetbrains.rust.fullLine

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.openapi.project.Project
import com.intellij.platform.ml.impl.correctness.autoimport.InspectionBasedImportFixer
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.jetbrains.completion.full.line.language.FullLineStringLiteralSupporter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FullLineSupportTest {
    private fun <T> ext(ep: String) = IdeHost.extensions<T>("com.intellij.fullLine.$ep").single()
    private fun file(text: String) = RsPsiFactory(Project(null)).createPsiFile(text)
    private val strings = ext<FullLineStringLiteralSupporter>("stringLiteralSupporter")

    /** Errors of [suggestion] typed before the last `}` of [text], as "C|A id start". */
    private fun errors(suggestion: String, text: String = "fn main() { let x = 1;\n}") =
        ext<SuggestionEnricherBase>("correctnessChecker").checkSuggestion(file(text), text.lastIndexOf('}'), "", suggestion, "}", null)
            .map { "${it.severity.name[0]} ${it.id} ${it.location.startOffset}" }.distinct().joinToString()

    /**
     * Runs the import fixer on a fresh file in place and returns the file's resulting text.
     */
    private fun fixed(text: String) = file(text).also { ext<InspectionBasedImportFixer>("importFixer").fixImports(it) }.text

    /**
     * The literal starts at offset 9, just after "fn f() { ", so at counts from its first
     * character: quote("\"ab", 3) asks just after b.
     */
    private fun quote(literal: String, at: Int) = file("fn f() { $literal").findElementAt(9)!!.let { strings.getQuote(it, 9 + at)?.text }

    /**
     * Offsets count from the suggestion's start: in "let y = x + z;" the unresolved z sits at 12,
     * and x + 1 reports nothing since x is declared in the text.
     */
    @Test
    fun `checker reports unresolved names, methods, syntax errors`() = assertEquals(listOf(
        "C RsUnresolvedPath 12, A RsExperimentalUnresolvedPath 12", "",
        "C RsUnresolvedMethod 2, A RsExperimentalUnresolvedMethod 2", "C RsSyntaxError 13"
    ), listOf("let y = x + z;", "let y = x + 1;", "x.frobnicate();", "let y = (x + ;").map(::errors))

    /**
     * The same type check gives C inside a let but A as a bare expression statement or a trailing
     * 5;, and errors already in the surrounding text are not reported.
     */
    @Test
    fun `statement, semicolon, experimental give ACCEPTABLE, outside the suggestion none`() = assertEquals(listOf(
        "A RsExperimentalTypeCheck 14, C RsTypeCheck 14", "A RsExperimentalTypeCheck 0, A RsTypeCheck 0",
        "A RsExperimentalTypeCheck 1, A RsTypeCheck 1", ""
    ), listOf(errors("let y: bool = 5;"), errors("1 + \"a\";"), errors("5;", "fn f() -> i32 {\n}"), errors("let y = 1;", "fn main() { w; 1 + \"a\";\n}")))

    /**
     * The expected text keeps the length of a plain insertion, 16 characters, with the file's own
     * ")" after offset 11 turned into a space.
     */
    @Test
    fun `copy skips a character per matched enclosure`() =
        assertEquals("fn f() { g(1)  }", RsCorrectnessChecker.buildFileWithSuggestion(file("fn f() { g() }"), 11, "1)", "", setOf(1)).text)

    @Test
    fun `supporter tells strings, quotes, comments`() {
        // Offset 10 is inside the string "a" and 14 is the second slash of the comment.
        val f = file("fn f() { \"a\" // c\n}")
        assertEquals(listOf("true \" false", "false null true"),
            listOf(10, 14).map { at -> f.findElementAt(at)!!.let { "${strings.isStringElement(it)} ${strings.getQuote(it, at)?.text} ${strings.isComment(it)}" } })
    }

    /**
     * At a literal's start or after a closed one there is no quote; after an unclosed "ab it is
     * the double quote, inside 'a' the single quote, and a number has none.
     */
    @Test
    fun `no quote at a literal's start, nor a closed one's end`() = assertEquals(listOf(null, null, "\"", "'", null),
        listOf(quote("\"ab\"; }", 0), quote("\"ab\"; }", 4), quote("\"ab", 3), quote("'a'; }", 1), quote("12; }", 1)))

    @Test
    fun `import fixer adds a use of the only candidate, once`() {
        // one has a single Circle, used twice, so exactly one use line is added; two has two
        // candidates and stays unchanged.
        val one = "mod shapes { pub struct Circle; }\nfn main() { Circle; Circle; }"
        val two = "mod a { pub struct Circle; }\nmod b { pub struct Circle; }\nfn main() { Circle; }"
        assertEquals(listOf("use shapes::Circle;\n$one", two), listOf(fixed(one), fixed(two)))
    }
}
