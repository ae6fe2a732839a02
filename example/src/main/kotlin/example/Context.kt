package example

import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsPsiFactory
import java.nio.file.Path

/** FILE parsed in a project of its folder, and the offset of LINE:COL in it. */
fun rustFileAt(args: List<String>): Pair<RsFile, Int> {
    val path = Path.of(args[0]).toAbsolutePath()
    val file = RsPsiFactory.findFile(Project(path.parent.toString()), VirtualFile.forPath(path))
    return file to offsetOf(file.text, args[1])
}

/** `context FILE LINE:COL`: the context the registered collector gathers at the caret. */
fun contextCommand(args: List<String>) {
    val (file, offset) = rustFileAt(args)
    print(InlineCompletionLanguageContextCollector.collect(file.findElementAt(offset) ?: file))
}
