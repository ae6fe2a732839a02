/*
 * Gives each quick fix a typed target element fixed at construction, ignoring the descriptor, and
 * runs invoke only while that element is still valid. The delete fix removes every element lying
 * wholly inside the range whose parent does not, so each largest covered subtree is deleted once.
 */
package org.ixbetec.ide.fixes

import com.intellij.codeInspection.*
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.*
import com.intellij.psi.util.descendants

/** A quick fix on [element], while it is in its file. */
abstract class RsQuickFixBase<T : PsiElement>(private val element: T) : LocalQuickFix {
    abstract fun invoke(project: Project, element: T)
    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        if (element.isValid) invoke(project, element)
    }
}

/** Deletes [range] of [file]. */
open class RsDeleteFixBase(override val familyName: String, file: PsiFile, private val range: TextRange) : RsQuickFixBase<PsiFile>(file) {
    private val PsiElement.inRange get() = startOffset >= range.startOffset && endOffset <= range.endOffset
    override fun invoke(project: Project, element: PsiFile) = element.descendants().filter { it.inRange && it.parent?.inRange == false }.toList().forEach { it.delete() }
}
