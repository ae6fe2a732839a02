package example

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.ixbetec.lang.core.psi.RsPsiFactory
import java.nio.file.Path
import kotlin.system.exitProcess

/** `inspect FILE [--fix K]`: prints the problems of every registered local inspection; `--fix K` applies the K-th fix listed and prints the new text. */
fun inspectCommand(args: List<String>) {
    val path = Path.of(args[0]).toAbsolutePath()
    val project = Project(path.parent.toString())
    val file = RsPsiFactory.findFile(project, VirtualFile.forPath(path))
    val problems = IdeHost.extensions<LocalInspectionTool>("com.intellij.localInspection").flatMap { it.check(file) }
    problems.forEach { p ->
        val start = p.psiElement!!.startOffset
        val line = file.text.take(start).count { it == '\n' } + 1
        println("$line:${start - file.text.lastIndexOf('\n', start - 1)} ${p.descriptionTemplate} [${p.fixes.joinToString { it.name }}]")
    }
    val k = args.indexOf("--fix").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: return
    val (p, fix) = problems.flatMap { p -> p.fixes.map { p to it } }.getOrNull(k - 1) ?: run {
        System.err.println("no fix $k")
        exitProcess(1)
    }
    fix.applyFix(project, p)
    print(file.text)
}
