// Stand-in for the IDE's UI sizes (no scaling).
package com.intellij.util.ui

object JBUI {
  fun insets(all: Int) = java.awt.Insets(all, all, all, all)
}
