// Stand-in for the IDE's file PSI implementation, under the package the plug-in imports it from.
package com.intellij.psi.impl.source

typealias PsiFileImpl = com.intellij.psi.PsiFileImpl
