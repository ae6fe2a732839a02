package org.ixbetec.ide.fixes

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.createSmartPointer

/** A quick fix on [element]; it does nothing once the element has left its file. */
abstract class RsQuickFixBase<T : PsiElement>(element: T) : LocalQuickFix {
    private val pointer = element.createSmartPointer()

    abstract fun invoke(project: Project, element: T)

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        pointer.element?.let { invoke(project, it) }
    }
}

/** Deletes [range] of [file]. */
open class RsDeleteFixBase(override val familyName: String, file: PsiFile, private val range: TextRange) : RsQuickFixBase<PsiFile>(file) {
    override fun invoke(project: Project, element: PsiFile) = delete(element, 0)

    /** Deletes the children of [e] (which starts at [start]) inside the range and looks into those across its ends. */
    private fun delete(e: PsiElement, start: Int) {
        var s = start
        for (c in e.children) {
            val end = s + c.textLength
            if (s >= range.startOffset && end <= range.endOffset) c.delete() else if (s < range.endOffset && end > range.startOffset) delete(c, s)
            s = end
        }
    }
}
