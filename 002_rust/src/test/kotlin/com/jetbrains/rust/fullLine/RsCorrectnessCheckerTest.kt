package com.jetbrains.rust.fullLine

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.impl.source.PsiFileImpl
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.ext.isFullLineCompletionCopy
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RsCorrectnessCheckerTest {
    private fun file(text: String) = RsPsiFactory(Project(null)).createPsiFile(text)

    /** The errors of [suggestion] typed before the last `}` of [text], as "SEVERITY id start". */
    private fun errors(suggestion: String, text: String = "fn main() {\n    let x = 1;\n}") =
        PluginDescriptor.extensions("com.intellij.fullLine.correctnessChecker").single().instance<SuggestionEnricherBase>()
            .checkSuggestion(file(text), text.lastIndexOf('}'), "", suggestion, "}", null)
            .map { "${it.severity} ${it.id} ${it.location.startOffset}" }.toSet()

    @Test
    fun `the registered checker reports unresolved names, unknown methods and syntax errors in the suggestion`() {
        assertEquals(setOf("CRITICAL RsUnresolvedPath 12", "ACCEPTABLE RsExperimentalUnresolvedPath 12"), errors("let y = x + z;"))
        assertEquals(setOf<String>(), errors("let y = x + 1;"))
        assertEquals(setOf("CRITICAL RsUnresolvedMethod 2", "CRITICAL RsExperimentalUnresolvedMethod 2"), errors("x.frobnicate();"))
        assertEquals(setOf("CRITICAL RsSyntaxError 13"), errors("let y = (x + ;"))
    }

    @Test
    fun `statements, semicolons and experimental checkers give ACCEPTABLE, problems outside the suggestion none`() {
        assertEquals(setOf("CRITICAL RsTypeCheck 14", "ACCEPTABLE RsExperimentalTypeCheck 14"), errors("let y: bool = 5;"))
        assertEquals(setOf("ACCEPTABLE RsTypeCheck 0", "ACCEPTABLE RsExperimentalTypeCheck 0"), errors("1 + \"a\";"))
        assertEquals(setOf("ACCEPTABLE RsTypeCheck 1", "ACCEPTABLE RsExperimentalTypeCheck 1"), errors("5;", "fn f() -> i32 {\n}"))
        assertEquals(setOf<String>(), errors("let y = 1;", "fn main() { w; 1 + \"a\";\n}"))
    }

    @Test
    fun `the built copy skips one character of the text per matched enclosure`() {
        val original = file("fn f() { g() }")
        assertEquals("fn f() { g(1)  }", RsCorrectnessChecker.buildFileWithSuggestion(original, 11, "1)", "", setOf(1)).text)
        val copy = RsCorrectnessChecker.buildFileWithSuggestion(original, 11, "1)", "", null)
        assertEquals("fn f() { g(1) ) }", copy.text)
        assertTrue(copy.isFullLineCompletionCopy && (copy as PsiFileImpl).originalFile === original)
    }
}
