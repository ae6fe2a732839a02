// Stand-in for the IDE's hint manager: hints at the top of a line (in the layered pane), kept until hidden.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.*
import com.intellij.ui.*
import java.awt.*
import javax.swing.*

object HintManager {
  const val ABOVE: Short = 1
  const val HIDE_BY_TEXT_CHANGE = 2
  const val HIDE_BY_SCROLLING = 8
  const val HIDE_IF_OUT_OF_EDITOR = 16
  const val UPDATE_BY_SCROLLING = 32
}

object HintManagerImpl {
  fun getInstanceImpl() = this

  fun showEditorHint(hint: LightweightHint, editor: Editor, p: Point, flags: Int, timeout: Int, revive: Boolean, hintHint: HintHint) =
    hint.show(editor.contentComponent, p.x, p.y, hintHint)

  fun getHintPosition(hint: LightweightHint, editor: Editor, pos: VisualPosition, constraint: Short): Point =
    editor.contentComponent.let { SwingUtilities.convertPoint(it, it.modelToView2D(pos.offset).bounds.location, it.rootPane.layeredPane) }

  fun createHintHint(editor: Editor, p: Point, hint: LightweightHint, constraint: Short) = HintHint()
}
