/*
 * Checks the Rust side of inline LLM completion on one parsed source. It covers the collector,
 * which gathers the code around a caret with item bodies collapsed, and the first registered
 * process provider that accepts the caret, which builds the request and then reworks or declines
 * the model's answer.
 */
package org.ixbetec.llm.completion

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.llm.completion.inline.*
import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class InlineCompletionTest {
    private val src = """
        /// P.
        struct Point { x: i32, y: i32 }
        /// H.
        fn helper(p: &Point) -> i32 { p.x }
        const LIMIT: i32 = 100;
        const LONG: i32 = compute_limit();
        enum Shape { Circle(f64), Rect { w: f64, h: f64 } }
        trait Area { fn area(&self) -> f64; }
        impl Area for Shape { }
        fn main() { let p = Point { x: 1, y: 2 }; helper(&p); }
    """.trimIndent()
    private val file = RsPsiFactory(Project(null)).createPsiFile(src, "main.rs")
    /**
     * Gives the offset just after the first occurrence of caret; a marker missing from src would
     * give caret.length - 1.
     */
    private fun at(caret: String) = src.indexOf(caret) + caret.length
    private fun context(caret: String) = InlineCompletionLanguageContextCollector.collect(file, at(caret))
    private fun process(caret: String) = IdeHost.extensions<InlineCompletionProcessProvider>("com.intellij.llm.inlineCompletionProcessProvider")
        .firstNotNullOf { it.createProcess(InlineCodeCompletionContext(file.project, file, at(caret))) }

    /**
     * From main, the context is main's line, then Point with one field per line, then helper with
     * its body as { ... }; doc comments and unused items are left out.
     */
    @Test
    fun `collector gives the function, the items it uses, bodies collapsed`() = assertEquals(
        "${src.lines().last()}\nstruct Point {\nx: i32,\ny: i32,\n}\nfn helper(p: &Point) -> i32 { ... }\n", context("let p"))

    @Test
    fun `provider asks about the impl or trait, the answer becomes a member`() {
        val process = process("for Shape {")
        assertTrue(process.buildRequest()!!.contains("the impl already okay?\n\nimpl Area for Shape {<INSERT_CODE_HERE> }"))
        // The comment line of the answer is dropped and the rest is indented to the member's
        // level, eight spaces here.
        assertEquals("fn f() {\n        0 }", "${process.createProcessor().process("fn f() {\n// todo\n0 }")}")
        assertTrue("in the trait below" in process("f64;").buildRequest()!!)
    }

    @Test
    fun `unbalanced braces and the old range form are declined`() = assertEquals(List(2) { "Declined(reason=SYNTAX_ERROR)" },
        listOf("fn f() {", "fn f() { 1...5; }").map { "${process("for Shape {").createProcessor().process(it)}" })

    @Test
    fun `context starts at the outermost function, else trait or impl, else file`() {
        assertEquals("trait Area {\nfn area(&self) -> f64;\n}\n", context("f64;"))
        assertTrue(context("for Shape {").startsWith("impl Area for Shape {\n}\nenum Shape {\nCircle(f64),\nRect"))
        // At a top-level const the whole file follows a file-name header, and a const initialised
        // by a call is shown as ....
        assertTrue(context("100;").startsWith("// file name: main.rs\nstruct Point {") && "LIMIT: i32 = 100;\nconst LONG: i32 = ...;" in context("100;"))
    }
}
