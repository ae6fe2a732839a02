// Stand-in for the IDE's UI sizes (no scaling).
package com.intellij.util.ui

import java.awt.Insets

object JBUI {
    @JvmStatic
    fun insets(all: Int): Insets = Insets(all, all, all, all)
}
