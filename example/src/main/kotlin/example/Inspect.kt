package example

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.ixbetec.lang.core.psi.RsPsiFactory
import java.nio.file.Path

/** `inspect FILE [--fix K]`: runs the registered local inspections; `--fix K` applies the K-th fix shown. */
fun inspectCommand(args: List<String>) {
    val path = Path.of(args[0]).toAbsolutePath()
    val project = Project(path.parent.toString())
    val file = RsPsiFactory.findFile(project, VirtualFile.forPath(path))
    val problems = IdeHost.extensions<LocalInspectionTool>("com.intellij.localInspection").flatMap { it.check(file) }.sortedBy { it.psiElement!!.startOffset }
    val text = file.text
    for (p in problems) {
        val at = p.psiElement!!.startOffset
        println("${text.take(at).lines().size}:${at - text.lastIndexOf('\n', at - 1)} ${p.descriptionTemplate} [${p.fixes.joinToString { it.name }}]")
    }
    val k = args.getOrNull(2)?.toInt() ?: return
    val (p, fix) = problems.flatMap { p -> p.fixes.map { p to it } }[k - 1]
    fix.applyFix(project, p)
    print(file.text)
}
