package example

import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vfs.VirtualFileManager
import org.ixbetec.cargo.runconfig.buildtool.FixApply
import org.ixbetec.cargo.runconfig.filters.CompilerFixWatchersContainer
import org.ixbetec.cargo.runconfig.filters.DiffsPanelHelper
import org.ixbetec.cargo.runconfig.filters.FixInlayHoverListener
import org.ixbetec.openapiext.getDocument
import java.awt.GraphicsEnvironment
import java.awt.event.*
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import javax.swing.*

/** Plays the build console: a build-output line with the fix inlay; a hover on the inlay shows the preview. */
fun fixPreviewCommand(args: List<String>) {
    require(args.size >= 5 && args.size % 3 == 2) { "fix-preview DIR FILE START END REPLACEMENT..." }
    val project = IdeHost.openProject(Path.of(args[0]))
    val fileName = args[1]
    val document = VirtualFileManager.getInstance().findFileByNioPath(Path.of(project.basePath!!, fileName))?.getDocument()
        ?: error("no file $fileName in ${args[0]}")
    val applies = args.drop(2).chunked(3).map { (start, end, text) -> FixApply(document.createRangeMarker(start.toInt(), end.toInt()), text) }
    if (applies.any { !it.range.isValid }) println("no preview: a fix range lies outside $fileName")
    else DiffsPanelHelper.getDiffs(document.text, applies).diffs.also { if (it.isEmpty()) println("no changed lines") }.forEach { d ->
        d.fileText.lines().forEachIndexed { i, line -> println("${if (d.deleted) "-" else "+"}${d.startLine + i + 1}: $line") }
    }
    if (GraphicsEnvironment.isHeadless()) return
    val closed = CountDownLatch(1)
    SwingUtilities.invokeAndWait {
        val console = Editor(Document("   Compiling ${project.name}\n\n\n\n\nwarning: a fix is suggested for $fileName"), isViewer = true)
        CompilerFixWatchersContainer().createOrGetWatcher(0).rememberEditor(console)
        val listener = FixInlayHoverListener(project, console, fileName, applies)
        val inlay = JLabel("Apply fix").apply {
            border = BorderFactory.createEtchedBorder()
            val mouse = object : MouseAdapter() {
                override fun mouseMoved(e: MouseEvent) = listener.onHover(e, e.point)
                override fun mouseExited(e: MouseEvent) = listener.onHoverFinished()
            }
            addMouseListener(mouse)
            addMouseMotionListener(mouse)
        }
        val area = console.contentComponent.apply { add(inlay) }
        JFrame("Build").apply {
            add(area)
            setSize(700, 300)
            defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            addWindowListener(object : WindowAdapter() { override fun windowClosed(e: WindowEvent) = closed.countDown() })
            layeredPane.addContainerListener(object : ContainerAdapter() { override fun componentAdded(e: ContainerEvent) = println("tooltip shown") })
            isVisible = true
        }
        val end = area.modelToView2D(area.document.length).bounds
        inlay.setBounds(end.x + 12, end.y, inlay.preferredSize.width, end.height)
    }
    closed.await()
}
