// Stand-in for the IDE's formatter: re-indents lines by brace depth.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.*
import com.intellij.psi.*
import com.intellij.psi.util.*

object CodeStyleManager {
  fun getInstance(project: Project) = this
  // Spacing inside a line stays as it is, while the IDE's reformat adjusts it too.
  fun reformat(element: PsiElement) = element.apply {
    val leaves = descendants().filter { it.firstChild == null }.toList()
    var depth = 0
    leaves.forEachIndexed { i, leaf ->
      if (leaf.text == "{") depth++ else if (leaf.text == "}") depth--
      if (leaf is PsiWhiteSpace && '\n' in leaf.text)
        leaf.replace(PsiWhiteSpace(leaf.text.filter { it == '\n' } + "    ".repeat(depth - if (leaves.getOrNull(i + 1)?.text == "}") 1 else 0)))
    }
  }
}
