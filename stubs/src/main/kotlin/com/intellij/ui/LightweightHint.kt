// Stand-in for the IDE's lightweight hints: a component shown in the popup layer of its window.
package com.intellij.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLayeredPane

open class LightweightHint(val component: JComponent) {
    private var pane: JLayeredPane? = null
    val isVisible: Boolean get() = pane != null

    /** Shows the hint at [x], [y] in the layered pane of [parent]'s window; a hint above keeps its bottom there. */
    fun show(parent: JComponent, x: Int, y: Int, hintHint: HintHint) {
        val height = component.preferredSize.height
        val i = hintHint.insets
        component.border = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(i.top, i.left, i.bottom, i.right))
        val size = component.preferredSize
        component.setBounds(x, maxOf(0, if (hintHint.above) y + height - size.height else y), size.width, size.height)
        pane = parent.rootPane.layeredPane.apply { add(component, JLayeredPane.POPUP_LAYER); repaint() }
    }

    fun hide() {
        pane?.run { remove(component); repaint() }
        pane = null
    }
}

/** How a hint is shown: above its point or not, and the space around its content. */
class HintHint(val above: Boolean) {
    var insets = Insets(0, 0, 0, 0)

    /** The stand-in's hints never take focus or clicks. */
    fun setContentActive(active: Boolean) = this

    fun setBorderInsets(insets: Insets) = apply { this.insets = insets }
}
