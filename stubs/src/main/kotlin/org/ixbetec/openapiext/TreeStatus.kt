// Stand-in for the Rust plug-in core's tree walk that looks into macro expansions (none here).
package org.ixbetec.openapiext

import com.intellij.psi.*

enum class TreeStatus { VISIT_CHILDREN, SKIP_CHILDREN, ABORT }

fun PsiElement.processElementsWithMacros(processor: (PsiElement) -> TreeStatus): Boolean = when (processor(this)) {
  TreeStatus.ABORT -> false
  TreeStatus.SKIP_CHILDREN -> true
  else -> children.all { it.processElementsWithMacros(processor) }
}
