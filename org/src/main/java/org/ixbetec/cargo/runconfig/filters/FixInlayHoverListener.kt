/*
 * Shows a diff preview of a set of fix replacements as a floating hint while the mouse hovers an
 * inlay. A hover starts a non-blocking read action that reads the lazily computed diff. The hint
 * is then shown on the UI thread only if the pointer is still hovering. Ending the hover hides the
 * hint and drops it.
 */
package org.ixbetec.cargo.runconfig.filters

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.hint.HintManagerImpl
import com.intellij.codeInsight.hints.InlayPresentationFactory
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewDiffResult
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.LightweightHint
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Point
import java.awt.event.MouseEvent
import java.nio.file.Path
import javax.swing.JPanel
import org.ixbetec.cargo.runconfig.buildtool.FixApply
import org.ixbetec.ide.actions.ui.DiffPreviewEditorsPanel
import org.ixbetec.openapiext.getDocument

internal class FixInlayHoverListener(
    val project: Project,
    private val editor: Editor,
    fileName: String,
    applies: List<FixApply>,
) : InlayPresentationFactory.HoverListener {
    private var hint: LightweightHint? = null
    /**
     * Set on hover and cleared on hover end, then checked on the UI thread, so a slow diff never
     * opens a hint after the mouse has left.
     */
    private var isHovering = false
    /**
     * Computed at most once per listener, and with PUBLICATION only the first finished result is
     * stored. It is null when any fix range is no longer valid, when the project has no base path,
     * or when the file or its document cannot be found.
     */
    private val diffs by lazy(LazyThreadSafetyMode.PUBLICATION) {
        if (applies.any { !it.range.isValid }) return@lazy null
        val base = project.basePath ?: return@lazy null
        // The file name is resolved against the project base path; for example, base /work/app and
        // src/main.rs give /work/app/src/main.rs.
        val path = Path.of(fileName)
        val file = VirtualFileManager.getInstance().findFileByNioPath(Path.of(base).resolve(path))
        val originalFileContent =
            file?.getDocument()?.text

        originalFileContent?.let {
            DiffsPanelHelper.getDiffs(it, applies)
        }
    }
    override fun onHover(event: MouseEvent, translated: Point) {
        isHovering = true
        // No new computation starts while a hint is already visible or while the editor is off
        // screen.
        if (hint?.isVisible != true && editor.contentComponent.isShowing) {
            val action =
                ReadAction
                    .nonBlocking<IntentionPreviewDiffResult?> { diffs }
                    .inSmartMode(project)
                    .finishOnUiThread(ModalityState.defaultModalityState()) { result ->
                        if (result != null && isHovering) {
                            hint = showPreviewTooltip(event, DiffPreviewEditorsPanel(DiffPreviewEditorsPanel.createEditors(project, result)))
                        }
                    }
            // Coalescing by this listener means a newer hover request replaces a pending one
            // instead of queuing a duplicate.
            action.coalesceBy(this).submit(AppExecutorUtil.getAppExecutorService())
        }
    }

    override fun onHoverFinished() {
        isHovering = false
        hint?.hide()
        hint = null
    }

    private fun showPreviewTooltip(e: MouseEvent, tooltip: JPanel): LightweightHint {
        val hint = object : LightweightHint(tooltip) {}
        val constraint = HintManager.ABOVE
        // Anchors the hint above the visual position under the mouse, which is first converted
        // from screen coordinates into the editor content component.
        val point = HintManagerImpl.getHintPosition(
            hint,
            editor,
            editor.xyToVisualPosition(e.locationAt(editor.contentComponent)),
            constraint,
        )
        // Place the hint horizontally at the mouse position
        point.x = e.xOnScreen - editor.contentComponent.topLevelAncestor.locationOnScreen.x
        val hintHint = HintManagerImpl.createHintHint(editor, point, hint, constraint).setContentActive(false)
        hintHint.setBorderInsets(JBUI.insets(4))
        // These flags hide the hint on scrolling, text changes or leaving the editor, so an
        // outdated diff does not stay on screen.
        HintManagerImpl.getInstanceImpl().showEditorHint(
            hint,
            editor,
            point,
            HintManager.UPDATE_BY_SCROLLING or
                HintManager.HIDE_IF_OUT_OF_EDITOR or
                HintManager.HIDE_BY_TEXT_CHANGE or
                HintManager.HIDE_BY_SCROLLING,
            0,
            false,
            hintHint,
        )
        return hint
    }

    /**
     * Works from screen coordinates, so the result is correct whichever component the event was
     * first delivered to.
     */
    private fun MouseEvent.locationAt(component: Component): Point {
        val screenPoint = component.locationOnScreen
        return Point(xOnScreen - screenPoint.x, yOnScreen - screenPoint.y)
    }
}
