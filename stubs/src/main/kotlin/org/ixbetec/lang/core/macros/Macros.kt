// Stand-in for the Rust plug-in core's macro expansion queries: the stand-in expands no macros.
package org.ixbetec.lang.core.macros

import com.intellij.psi.*

val PsiElement.isExpandedFromDifferentMacroCalls: Boolean get() = false
