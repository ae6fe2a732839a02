// Stand-in for the IDE's file PSI, in the package the plug-in imports.
package com.intellij.psi.impl.source

typealias PsiFileImpl = com.intellij.psi.PsiFileImpl
