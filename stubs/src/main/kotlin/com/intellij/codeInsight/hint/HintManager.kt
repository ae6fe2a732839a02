// Stand-in for the IDE's hint manager: places editor hints in the editor window's layered pane.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.ui.HintHint
import com.intellij.ui.LightweightHint
import java.awt.Point
import javax.swing.SwingUtilities

abstract class HintManager {
    companion object {
        const val ABOVE: Short = 1
        const val HIDE_BY_TEXT_CHANGE = 2
        const val HIDE_BY_SCROLLING = 8
        const val HIDE_IF_OUT_OF_EDITOR = 16
        const val UPDATE_BY_SCROLLING = 32
    }
}

class HintManagerImpl : HintManager() {
    /** Shows [hint] at [p]; the stand-in hides hints only when asked, so [flags] and the rest go unused. */
    fun showEditorHint(hint: LightweightHint, editor: Editor, p: Point, flags: Int, timeout: Int, revive: Boolean, hintHint: HintHint) =
        hint.show(editor.contentComponent, p.x, p.y, hintHint)

    companion object {
        private val instance = HintManagerImpl()
        fun getInstanceImpl(): HintManagerImpl = instance

        /** The point in the window's layered pane where [hint] goes: just above (or under) the line of [pos]. */
        fun getHintPosition(hint: LightweightHint, editor: Editor, pos: VisualPosition, constraint: Short): Point {
            val c = editor.contentComponent
            val p = SwingUtilities.convertPoint(c, editor.visualPositionToXY(pos), c.rootPane.layeredPane)
            p.y += if (constraint == ABOVE) -hint.component.preferredSize.height else c.getFontMetrics(c.font).height
            return p
        }

        fun createHintHint(editor: Editor, p: Point, hint: LightweightHint, constraint: Short) = HintHint(constraint == ABOVE)
    }
}
