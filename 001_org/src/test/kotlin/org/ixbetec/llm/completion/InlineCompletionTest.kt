package org.ixbetec.llm.completion

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.llm.completion.inline.*
import com.intellij.ml.llm.completion.inline.Decision.DeclineReason.SYNTAX_ERROR
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessorBase.ProcessingResult.*
import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.*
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
    private fun at(caret: String) = src.indexOf(caret) + caret.length
    private fun context(caret: String) = InlineCompletionLanguageContextCollector.collect(file, at(caret))
    private fun process(caret: String) = IdeHost.extensions<InlineCompletionProcessProvider>("com.intellij.llm.inlineCompletionProcessProvider")
        .firstNotNullOf { it.createProcess(InlineCodeCompletionContext(file.project, file, at(caret))) }

    @Test
    fun `the registered collector gives the function, the items it uses and collapsed bodies`() = assertEquals(
        "fn main() { let p = Point { x: 1, y: 2 }; helper(&p); }\nstruct Point {\nx: i32,\ny: i32,\n}\nfn helper(p: &Point) -> i32 { ... }\n", context("let p"))

    @Test
    fun `the registered provider asks about the impl or trait and makes the answer a reformatted member without comments`() {
        val process = process("for Shape {")
        assertTrue(process.buildRequest()!!.contains("in the impl below, or is the impl already okay?\n\nimpl Area for Shape {<INSERT_CODE_HERE> }"))
        assertEquals(Processed("fn area(&self) -> f64 {\n        0.0 }"), process.createProcessor().process("fn area(&self) -> f64 {\n// todo\n0.0 }"))
        assertTrue("in the trait below" in process("f64;").buildRequest()!!)
    }

    @Test
    fun `answers with unbalanced braces or the old range form are declined`() = assertEquals(listOf(Declined(SYNTAX_ERROR), Declined(SYNTAX_ERROR)),
        listOf("fn f() {", "fn f() { 1...5; }").map(process("for Shape {").createProcessor()::process))

    @Test
    fun `context starts at the outermost function, else the trait or impl, else the file`() {
        assertEquals("trait Area {\nfn area(&self) -> f64;\n}\n", context("f64;"))
        assertTrue(context("for Shape {").startsWith("impl Area for Shape {\n}\nenum Shape {\nCircle(f64),\nRect"))
        assertTrue(context("100;").startsWith("// file name: main.rs\nstruct Point {") && "LIMIT: i32 = 100;\nconst LONG: i32 = ...;" in context("100;"))
    }
}
