package example

import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.ixbetec.lang.core.psi.RsPsiFactory
import java.nio.file.Path

fun rustFileAt(args: List<String>) = Path.of(args[0]).toAbsolutePath().let { path ->
  RsPsiFactory.findFile(Project("${path.parent}"), VirtualFile.forPath(path)).let { it to offsetOf(it.text, args[1]) }
}

fun contextCommand(args: List<String>) = rustFileAt(args).let { (file, offset) -> print(InlineCompletionLanguageContextCollector.collect(file, offset)) }
