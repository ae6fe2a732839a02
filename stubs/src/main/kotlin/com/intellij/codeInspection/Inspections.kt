// Stand-in for the IDE's inspection framework: tools build visitors, the runner visits every element of a file and collects the problems registered, and quick fixes change the tree.
package com.intellij.codeInspection

import com.intellij.openapi.project.*
import com.intellij.psi.*
import com.intellij.psi.util.*

interface LocalQuickFix {
  val familyName: String
  val name: String get() = familyName
  fun applyFix(project: Project, descriptor: ProblemDescriptor)
}

class ProblemDescriptor(
  val startElement: PsiElement?,
  val endElement: PsiElement?,
  val descriptionTemplate: String,
  val fixes: Array<LocalQuickFix>,
) {
  val psiElement: PsiElement? get() = startElement
}

class ProblemsHolder(val file: PsiFile, val isOnTheFly: Boolean) {
  val results: MutableList<ProblemDescriptor> = mutableListOf()

  fun registerProblem(element: PsiElement, message: String, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(element, element, message, arrayOf(*fixes))
  }

  fun registerProblem(start: PsiElement, end: PsiElement, message: String, vararg fixes: LocalQuickFix) {
    results += ProblemDescriptor(start, end, message, arrayOf(*fixes))
  }
}

abstract class LocalInspectionTool {
  open val shortName: String get() = javaClass.simpleName.removeSuffix("Inspection")

  abstract fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor

  fun check(file: PsiFile, isOnTheFly: Boolean = false): List<ProblemDescriptor> {
    val holder = ProblemsHolder(file, isOnTheFly)
    val visitor = buildVisitor(holder, isOnTheFly)
    // One visitor walks every descendant; unlike the platform's runner, no inspectionStarted or
    // inspectionFinished call is made around the walk.
    file.descendants().toList().forEach { it.accept(visitor) }
    return holder.results
  }
}
