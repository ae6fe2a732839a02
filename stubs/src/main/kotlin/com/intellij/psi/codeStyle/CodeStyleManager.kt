// Stand-in for the IDE's formatter: re-indents lines by brace depth.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.descendants

class CodeStyleManager {
    /** Indents each line in [element] four spaces for every brace open there. */
    fun reformat(element: PsiElement): PsiElement {
        val leaves = element.descendants().filter { it.firstChild == null }.toList()
        var depth = 0
        leaves.forEachIndexed { i, leaf ->
            if (leaf.text == "{") depth++ else if (leaf.text == "}") depth--
            if (leaf is PsiWhiteSpace && '\n' in leaf.text) {
                val level = depth - if (leaves.getOrNull(i + 1)?.text == "}") 1 else 0
                leaf.replace(PsiWhiteSpace("\n".repeat(leaf.text.count { it == '\n' }) + "    ".repeat(level)))
            }
        }
        return element
    }

    companion object {
        fun getInstance(@Suppress("UNUSED_PARAMETER") project: Project) = CodeStyleManager()
    }
}
