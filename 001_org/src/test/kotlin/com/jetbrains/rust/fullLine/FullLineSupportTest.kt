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

    /** The errors of [suggestion] typed before the last `}` of [text], as "SEVERITY id start". */
    private fun errors(suggestion: String, text: String = "fn main() {\n    let x = 1;\n}") =
        ext<SuggestionEnricherBase>("correctnessChecker").checkSuggestion(file(text), text.lastIndexOf('}'), "", suggestion, "}", null)
            .map { "${it.severity} ${it.id} ${it.location.startOffset}" }.distinct().joinToString()

    private fun fixed(text: String) = file(text).also { ext<InspectionBasedImportFixer>("importFixer").fixImports(it) }.text

    /** The quote at [at] from the start of [literal], the first in a function body. */
    private fun quote(literal: String, at: Int) = file("fn f() { $literal").findElementAt(9)!!.let { strings.getQuote(it, 9 + at)?.text }

    @Test
    fun `the registered checker reports unresolved names and methods and syntax errors`() = assertEquals(listOf(
        "CRITICAL RsUnresolvedPath 12, ACCEPTABLE RsExperimentalUnresolvedPath 12", "",
        "CRITICAL RsUnresolvedMethod 2, CRITICAL RsExperimentalUnresolvedMethod 2", "CRITICAL RsSyntaxError 13"
    ), listOf("let y = x + z;", "let y = x + 1;", "x.frobnicate();", "let y = (x + ;").map { errors(it) })

    @Test
    fun `statements, semicolons and experimental checkers give ACCEPTABLE, problems outside the suggestion none`() = assertEquals(listOf(
        "ACCEPTABLE RsExperimentalTypeCheck 14, CRITICAL RsTypeCheck 14", "ACCEPTABLE RsExperimentalTypeCheck 0, ACCEPTABLE RsTypeCheck 0",
        "ACCEPTABLE RsExperimentalTypeCheck 1, ACCEPTABLE RsTypeCheck 1", ""
    ), listOf(errors("let y: bool = 5;"), errors("1 + \"a\";"), errors("5;", "fn f() -> i32 {\n}"), errors("let y = 1;", "fn main() { w; 1 + \"a\";\n}")))

    @Test
    fun `the built copy skips one character of the text per matched enclosure`() =
        assertEquals("fn f() { g(1)  }", RsCorrectnessChecker.buildFileWithSuggestion(file("fn f() { g() }"), 11, "1)", "", setOf(1)).text)

    @Test
    fun `the registered supporter tells strings, their quote and comments`() {
        val f = file("fn f() { \"text\"; // note\n}")
        val facts = listOf(11, 20).map { at -> f.findElementAt(at)!!.let { "${strings.isStringElement(it)} ${strings.getQuote(it, at)?.text} ${strings.isComment(it)}" } }
        assertEquals(listOf("true \" false", "false null true"), facts)
    }

    @Test
    fun `no quote at a literal's start, nor at the end of an unpaired one`() = assertEquals(listOf(null, "\"", null, "'", null),
        listOf(quote("\"ab\"; }", 0), quote("\"ab\"; }", 4), quote("\"ab", 3), quote("'a'; }", 1), quote("12; }", 1)))

    @Test
    fun `the registered import fixer adds a use of the only item of that name, once`() {
        val one = "mod shapes { pub struct Circle; }\nfn main() { Circle; Circle; }"
        val two = "mod a { pub struct Circle; }\nmod b { pub struct Circle; }\nfn main() { Circle; }"
        assertEquals(listOf("use shapes::Circle;\n$one", two), listOf(fixed(one), fixed(two)))
    }
}
