// Stand-in for the IDE's UI sizes (no scaling).
package com.intellij.util.ui

import java.awt.Insets

object JBUI {
    fun insets(all: Int) = Insets(all, all, all, all)
}
