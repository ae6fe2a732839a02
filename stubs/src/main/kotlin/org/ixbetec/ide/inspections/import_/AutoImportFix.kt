// Stand-in for the Rust plug-in's auto-import fix: a `use` of the item at the file's top.
package org.ixbetec.ide.inspections.import_

import com.intellij.codeInspection.*
import com.intellij.openapi.project.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

class AutoImportFix(val candidates: List<RsItemElement>) : LocalQuickFix {
  override val familyName get() = "Import"
  fun isAutomaticallyApplicable() = candidates.size == 1
  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val file = descriptor.psiElement!!.containingFile
    val use = "use ${candidates[0].qualifiedName?.removePrefix("crate::")};"
    if (file.children.none { it.text == use }) RsPsiFactory(project).createFile("$use\n").children.reversed().forEach { file.addChild(it, 0) }
  }
}
