// Stand-in for the IDE's offset helpers.
package com.intellij.refactoring.suggested

import com.intellij.psi.*

fun PsiElement.getStartOffset(): Int = startOffset

fun PsiElement.getEndOffset(): Int = endOffset
