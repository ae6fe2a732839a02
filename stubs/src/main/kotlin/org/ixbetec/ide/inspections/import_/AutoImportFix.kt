// Stand-in for the Rust plug-in's auto-import fix: imports an item of the crate with a `use` at the file's top.
package org.ixbetec.ide.inspections.import_

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.RsUseItem
import org.ixbetec.lang.core.psi.ext.RsItemElement
import org.ixbetec.lang.core.psi.ext.qualifiedName

/** Offers the crate's items of the unresolved name as [candidates]. */
class AutoImportFix(val candidates: List<RsItemElement>) : LocalQuickFix {
    override val familyName: String get() = "Import"

    fun isAutomaticallyApplicable(): Boolean = candidates.size == 1

    override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
        val file = descriptor.psiElement?.containingFile ?: return
        val use = "use ${candidates.first().qualifiedName?.removePrefix("crate::")};"
        if (file.children.none { it is RsUseItem && it.text == use })
            RsPsiFactory(project).createFile("$use\n").children.reversed().forEach { file.addChild(it, 0) }
    }
}
