/*
 * Pairs an availability state with the editors that show it: each state change is forwarded to the
 * watcher and then every remembered editor's content is repainted.
 */
package org.ixbetec.cargo.runconfig.filters

import com.intellij.openapi.editor.Editor
import java.util.concurrent.CopyOnWriteArraySet

internal class CompilerFixWatcher {
    val stateWatcher: AvailabilityStateWatcher = AvailabilityStateWatcher()
    fun changeState(state: Boolean) {
        stateWatcher.changeState(state)
        repaint()
    }

    val currentState get() = stateWatcher.currentState
    /**
     * A copy-on-write set lets repaint iterate while editors are still being added, and an editor
     * remembered twice is kept once.
     */
    private val editors = CopyOnWriteArraySet<Editor>()
    fun rememberEditor(editor: Editor) {
        editors.add(editor)
    }

    private fun repaint() {
        editors.forEach { it.contentComponent.repaint() }
    }
}
