package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.descendants
import org.ixbetec.lang.core.mir.lldb.MirLldbAdapter
import org.ixbetec.lang.core.mir.lldb.MirLldbException
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsPsiFactory
import java.nio.file.Path

/** `lldb FILE FUNCTION`: the debugger's part: has FUNCTION converted for evaluation, prints the result. */
fun lldbCommand(args: List<String>) {
    val path = Path.of(args[0]).toAbsolutePath()
    val function = RsPsiFactory.findFile(Project(path.parent.toString()), VirtualFile.forPath(path)).descendants()
        .filterIsInstance<RsFunction>().first { it.name == args[1] }
    val bridge = try {
        MirLldbAdapter.convertAndInline(function)
    } catch (e: MirLldbException) {
        return println(e.friendlyText)
    }
    bridge.functions.forEachIndexed { i, f ->
        println("fn $i ${f.name}")
        f.body?.blocks?.forEachIndexed { j, b -> println("  bb$j ${b.statements} ${b.terminator}") }
    }
    println("input args: ${bridge.inputArgs.map { it.name }}")
}
