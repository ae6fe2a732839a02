/*
 * Checks the only registered local inspection, the data-flow constant-condition one. Snippets go
 * into f, which has parameter x and a = 5, next to empty g and h. Each problem prints as its
 * description without "Condition ", followed by the first word of each fix.
 */
package com.jetbrains.rust.dfa

import com.intellij.codeInspection.*
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class RsDfaConstantConditionInspectionTest {
    private val project = Project(null)
    private val tool = PluginDescriptor.extensions("com.intellij.localInspection").single().instance<LocalInspectionTool>()
    private fun check(body: String) = RsPsiFactory(project).createPsiFile("fn f(x: i32) {\nlet a = 5;\n${body.trimIndent()}\n}\nfn g() {}\nfn h() {}\n")
        .let { f -> f to tool.check(f).sortedBy { it.psiElement!!.startOffset } }
    private fun show(problems: List<ProblemDescriptor>) = problems.joinToString("\n") { "${it.descriptionTemplate.removePrefix("Condition ")} ${it.fixes.map { f -> f.name.split(" ")[0] }}" }

    @Test
    fun `constant conditions are reported, then deleted or simplified`() {
        val (file, problems) = check("""
            if a > 3 { g(); }
            if x > 0 || a < 0 { g(); }
            if a == 4 { g(); }
            if a != 5 { g(); } else { h(); }
            if true { g(); }
            if 0 > 2 { g(); }
            if x > 1 { g(); }
        """)
        // x > 0 is unknown, so only a < 0 is reported, and without a fix; true, 0 > 2 and x > 1
        // are not reported.
        assertEquals("""
            'a > 3' is always true [Simplify]
            'a < 0' is always false when reached []
            'a == 4' is always false [Remove]
            'a != 5' is always false [Simplify]
        """.trimIndent(), show(problems))
        // Fixes run from the last problem to the first, so each edit changes text only after the
        // elements still to be fixed.
        for (p in problems.asReversed()) p.fixes.forEach { it.applyFix(project, p) }
        // The a > 3 if became its block, the a == 4 if went away with its whitespace, and the a !=
        // 5 if became its else block.
        assertEquals(listOf("{ g(); }", "if x > 0 || a < 0 { g(); }", "{ h(); }"), file.text.lines().subList(2, 5))
    }

    // The snippet's own } ends f, so k is a separate function closed by the wrapper's brace; t is
    // 1 or 2, so t > 1 is not reported.
    @Test
    fun `which element is reported, and with which wording`() {
        // the `!` climb, constant parts, a right operand of `&&`, a value only all assignments agree on;
        // `!true` and `k` (`cfg`) skipped
        assertEquals("""
            '!!b' is always true [Simplify]
            'a > 3' is always true [Remove]
            'a > 5' is always false [Remove]
            'a > 3' is always true when reached []
            'u > 3' is always true [Simplify]
        """.trimIndent(), show(check("""
            let b = a > 3;
            if !!b { g(); }
            if (a > 3) == (a > 5) { g(); }
            if x > 0 && a > 3 { g(); }
            if !true { g(); }
            let t = if x > 0 { 1 } else { 2 };
            if t > 1 { g(); }
            let u = if x > 0 { 5 } else { 5 };
            if u > 3 { g(); }
            }
            fn k() {
            let a = 5;
            #[cfg(test)] g();
            if a > 3 { g(); }
        """).second))
    }
}
