/*
 * Previews a compiler fix on one file. The arguments after DIR and FILE come in triples of start
 * offset, end offset and replacement, each becoming a range-marker edit. The changed lines of the
 * diff are printed with - or + and 1-based line numbers. With a display, a build console window
 * then shows an "Apply fix" button whose hover events go to the fix inlay listener.
 */
package example

import com.intellij.ide.impl.*
import com.intellij.openapi.editor.*
import com.intellij.openapi.vfs.*
import org.ixbetec.cargo.runconfig.buildtool.*
import org.ixbetec.cargo.runconfig.filters.*
import org.ixbetec.openapiext.*
import java.awt.event.*
import java.nio.file.*
import javax.swing.*

fun fixPreviewCommand(args: List<String>) {
  val (dir, fileName) = args
  val project = IdeHost.openProject(Path.of(dir))
  val document = VirtualFile.forPath(Path.of(dir, fileName)).getDocument()!!
  // For arguments 3 7 x 10 12 y this builds two edits: offsets 3..7 become x and 10..12 become y.
  val applies = args.drop(2).chunked(3).map { (start, end, text) -> FixApply(document.createRangeMarker(start.toInt(), end.toInt()), text) }
  if (applies.any { !it.range.isValid }) println("no preview: a fix range lies outside $fileName")
  else DiffsPanelHelper.getDiffs(document.text, applies).diffs.ifEmpty { println("no changed lines"); null }?.forEach { d ->
    d.fileText.lines().forEachIndexed { i, line -> println("${if (d.deleted) "-" else "+"}${d.startLine + i + 1}: $line") }
  }
  // Without a display the command ends after the text preview.
  if (java.awt.GraphicsEnvironment.isHeadless()) return
  SwingUtilities.invokeAndWait {
    // The button is placed just after the last character of this text, at the end of the warning
    // line.
    val console = Editor(Document("   Compiling ${project.name}\n\n\n\n\nwarning: a fix is suggested for $fileName"))
    CompilerFixWatchersContainer().createOrGetWatcher(0).rememberEditor(console)
    val listener = FixInlayHoverListener(project, console, fileName, applies)
    val inlay = JButton("Apply fix")
    object : MouseAdapter() {
      override fun mouseMoved(e: MouseEvent) = listener.onHover(e, e.point)
      override fun mouseExited(e: MouseEvent) = listener.onHoverFinished()
    }.let { inlay.addMouseListener(it); inlay.addMouseMotionListener(it) }
    val area = console.contentComponent
    JFrame("Build").apply { add(area); setSize(700, 300); defaultCloseOperation = JFrame.EXIT_ON_CLOSE; isVisible = true }
    area.add(inlay)
    // modelToView2D at the document length gives the spot after the last character; the button is
    // shifted 12 pixels right and sized to its preferred width.
    inlay.bounds = area.modelToView2D(area.document.length).bounds.apply { x += 12; width = inlay.preferredSize.width }
  }
  // Joining the current thread never returns, so the window stays until closing it exits the JVM;
  // otherwise main would call exitProcess right away.
  Thread.currentThread().join()
}
