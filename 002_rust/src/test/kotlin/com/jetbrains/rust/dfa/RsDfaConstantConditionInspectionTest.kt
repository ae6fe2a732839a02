package com.jetbrains.rust.dfa

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RsDfaConstantConditionInspectionTest {
    private val project = Project(null)
    private val tool = PluginDescriptor.extensions("com.intellij.localInspection").single().instance<LocalInspectionTool>()

    private fun file(body: String) = RsPsiFactory(project).createPsiFile("fn f(x: i32) {\n    let a = 5;\n$body}\nfn g() {}\nfn h() {}\n")

    private fun check(file: PsiFile) = tool.check(file).sortedBy { it.psiElement!!.startOffset }

    private fun show(p: ProblemDescriptor) = "${p.descriptionTemplate} ${p.fixes.map { it.name }}"

    @Test
    fun `constant conditions are reported, then deleted or simplified`() {
        val file = file(
            """
            |    if a > 3 { g(); }
            |    if x > 0 || a < 0 { g(); }
            |    if a == 4 { g(); }
            |    if a != 5 { g(); } else { h(); }
            |    if true { g(); }
            |    if 0 > 2 { g(); }
            |    if x > 1 { g(); }
            |""".trimMargin()
        )
        val problems = check(file)
        assertEquals(
            listOf(
                "Condition 'a > 3' is always true [Simplify `if` expression]",
                "Condition 'a < 0' is always false when reached []",
                "Condition 'a == 4' is always false [Remove `if` expression]",
                "Condition 'a != 5' is always false [Simplify `if` expression]",
            ), problems.map(::show)
        )
        // the deletion range is fixed when the problem is found, so the later fixes go first
        listOf(2, 3, 0).forEach { problems[it].fixes.single().applyFix(project, problems[it]) }
        assertEquals(
            """
            |    { g(); }
            |    if x > 0 || a < 0 { g(); }
            |    { h(); }
            |    if true { g(); }
            """.trimMargin(), file.text.lines().subList(2, 6).joinToString("\n")
        )
    }

    @Test
    fun `which element is reported, and with which wording`() {
        val problems = check(file(
            """
            |    let b = a > 3;
            |    if !!b { g(); }
            |    if (a > 3) == (a > 5) { g(); }
            |    if x > 0 && a > 3 { g(); }
            |    if !true { g(); }
            |}
            |fn k() {
            |    let a = 5;
            |    #[cfg(test)] g();
            |    if a > 3 { g(); }
            |""".trimMargin()
        ))
        assertEquals(
            listOf(
                // `!` flips the value up to the outermost `!`
                "Condition '!!b' is always true [Simplify `if` expression]",
                // a constant holding constant parts is reported through them
                "Condition 'a > 3' is always true [Remove `if` expression]",
                "Condition 'a > 5' is always false [Remove `if` expression]",
                // a right operand of `&&` or `||` may not run
                "Condition 'a > 3' is always true when reached []",
                // `!true` is left to the simpler inspection, `k` has a statement under `cfg`
            ), problems.map(::show)
        )
    }
}
