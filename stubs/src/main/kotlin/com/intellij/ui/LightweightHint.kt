// Stand-in for the IDE's lightweight hints: in the window's popup layer, above their point.
package com.intellij.ui

import java.awt.*
import javax.swing.*
import javax.swing.border.*

open class LightweightHint(val component: JComponent) {
  val isVisible get() = component.parent != null

  fun show(parent: JComponent, x: Int, y: Int, hintHint: HintHint) {
    component.border = CompoundBorder(LineBorder(Color.GRAY), EmptyBorder(hintHint.insets))
    val size = component.preferredSize
    component.setBounds(x, y - size.height, size.width, size.height)
    parent.rootPane.layeredPane.run { add(component, JLayeredPane.POPUP_LAYER); repaint() }
  }

  fun hide() {
    component.parent?.run { remove(component); repaint() }
  }
}

class HintHint(var insets: Insets = Insets(0, 0, 0, 0)) {
  /**
   * The flag is ignored here, while the platform's HintHint stores it for the hint's look.
   */
  fun setContentActive(active: Boolean) = this

  fun setBorderInsets(insets: Insets) = apply { this.insets = insets }
}
