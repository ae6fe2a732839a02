package example

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.util.descendants
import org.ixbetec.lang.core.mir.lldb.MirLldbAdapter
import org.ixbetec.lang.core.mir.lldb.MirLldbException
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsPsiFactory
import java.nio.file.Path
import kotlin.system.exitProcess

/** `lldb FILE FUNCTION`: plays the debugger, which has FUNCTION converted for evaluation; prints the result. */
fun lldbCommand(args: List<String>) {
    val path = Path.of(args[0]).toAbsolutePath()
    val file = RsPsiFactory.findFile(Project(path.parent.toString()), VirtualFile.forPath(path))
    val function = file.descendants().filterIsInstance<RsFunction>().firstOrNull { it.name == args[1] }
        ?: run { System.err.println("no function ${args[1]} in ${args[0]}"); exitProcess(1) }
    val bridge = try {
        MirLldbAdapter.convertAndInline(function)
    } catch (e: MirLldbException) {
        println(e.friendlyText)
        exitProcess(1)
    }
    bridge.functions.forEachIndexed { i, f ->
        println("fn $i ${f.name}")
        f.body?.run {
            println("  locals $localsCount, args $args, return _$returnLocal")
            blocks.forEachIndexed { j, b -> println("  bb$j: ${(b.statements + b.terminator).joinToString("; ")}") }
        }
    }
    println("input args: ${bridge.inputArgs.joinToString { it.name }}")
}
