/*
 * Runs every registered local inspection over a Rust file and prints the problems sorted by start
 * offset, as line:column, description and fix names. With a number K as the third argument, it
 * applies the K-th fix counted across all problems in printed order, and prints the changed file.
 */
package example

import com.intellij.codeInspection.*
import com.intellij.ide.impl.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import org.ixbetec.lang.core.psi.*
import java.nio.file.*

fun rsFile(path: String) = VirtualFile.forPath(Path.of(path)).let { RsPsiFactory.findFile(Project(it.parent!!.path), it) }

fun inspectCommand(args: List<String>) {
  val file = rsFile(args[0])
  val problems = IdeHost.extensions<LocalInspectionTool>("com.intellij.localInspection").flatMap { it.check(file) }.sortedBy { it.psiElement!!.startOffset }
  for (p in problems) {
    // Line and column are 1-based: for text "ab\ncd" and offset 4, the text before splits into
    // ["ab", "c"], giving 2:2.
    val lines = file.text.take(p.psiElement!!.startOffset).lines()
    println("${lines.size}:${lines.last().length + 1} ${p.descriptionTemplate} [${p.fixes.joinToString { it.name }}]")
  }
  val k = args.getOrNull(2)?.toInt() ?: return
  val (p, fix) = problems.flatMap { p -> p.fixes.map { p to it } }[k - 1]
  fix.applyFix(file.project, p)
  print(file.text)
}
