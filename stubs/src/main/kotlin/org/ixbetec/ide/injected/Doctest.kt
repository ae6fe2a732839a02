// Stand-in for the Rust plug-in core's doc-test injection check: the stand-in injects no code.
package org.ixbetec.ide.injected

import com.intellij.psi.*

val PsiElement.isDoctestInjection: Boolean get() = false
