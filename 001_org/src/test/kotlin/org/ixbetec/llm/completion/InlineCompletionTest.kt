package org.ixbetec.llm.completion

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.llm.completion.inline.Decision.DeclineReason.SYNTAX_ERROR
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessorBase.ProcessingResult.Declined
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessorBase.ProcessingResult.Processed
import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.ml.llm.completion.inline.InlineCompletionProcessProvider
import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InlineCompletionTest {
    private val src = """
        /// A point.
        struct Point { x: i32, y: i32 }
        /// Sums.
        fn helper(p: &Point) -> i32 { p.x + p.y }
        const LIMIT: i32 = 100;
        const LONG: i32 = compute_limit();
        enum Shape { Circle(f64), Rect { w: f64, h: f64 } }
        trait Area { fn area(&self) -> f64; }
        impl Area for Shape { }
        fn main() { let p = Point { x: 1, y: 2 }; helper(&p); }
    """.trimIndent()
    private val file = RsPsiFactory(Project(null)).createPsiFile(src, "main.rs")

    /** The offset just after [marker]. */
    private fun at(marker: String) = src.indexOf(marker) + marker.length
    private fun context(caret: String) = InlineCompletionLanguageContextCollector.collect(file, at(caret))
    private fun process(caret: String) = IdeHost.extensions<InlineCompletionProcessProvider>("com.intellij.llm.inlineCompletionProcessProvider")
        .firstNotNullOf { it.createProcess(InlineCodeCompletionContext(file.project, file, at(caret))) }

    @Test
    fun `context in a function holds it, the items it uses and collapsed bodies`() {
        val point = "struct Point {\nx: i32,\ny: i32,\n}\n"
        val main = "fn main() { let p = Point { x: 1, y: 2 }; helper(&p); }\n"
        assertEquals(main + point + "fn helper(p: &Point) -> i32 { ... }\n", context("let p"))
    }

    @Test
    fun `an answer in an impl body becomes a member of it`() {
        val process = process("for Shape {")
        val request = process.buildRequest()!!
        assertTrue("in the impl below" in request && "impl Area for Shape {<INSERT_CODE_HERE> }" in request, request)
        val answer = process.createProcessor().process("fn area(&self) -> f64 {\n// todo\n0.0 }")
        assertEquals(Processed("fn area(&self) -> f64 {\n        0.0 }"), answer)
        assertTrue("in the trait below" in process("f64;").buildRequest()!!)
    }

    @Test
    fun `answers with unbalanced braces or the old range form are declined`() {
        val processor = process("for Shape {").createProcessor()
        listOf("fn area(&self) -> f64 {", "fn area(&self) -> f64 { for i in 1...5 {} 0.0 }").forEach {
            assertEquals(Declined(SYNTAX_ERROR), processor.process(it), it)
        }
    }

    @Test
    fun `context starts at the outermost function, else the trait or impl, else the file`() {
        val starts = mapOf("let p" to "fn main()", "f64;" to "trait Area {\nfn area(&self) -> f64;\n}\n",
            "for Shape {" to "impl Area for Shape {\n}\nenum Shape {\nCircle(f64),\nRect", "100;" to "// file name: main.rs\n")
        starts.forEach { (caret, start) -> assertTrue(context(caret).startsWith(start), caret) }
        assertTrue("const LIMIT: i32 = 100;\nconst LONG: i32 = ...;\n" in context("100;"))
    }
}
