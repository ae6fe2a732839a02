package example

import com.intellij.ml.llm.completion.inline.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import org.ixbetec.lang.core.psi.*
import java.nio.file.*

fun rustFileAt(args: List<String>) = Path.of(args[0]).toAbsolutePath().let { path ->
  RsPsiFactory.findFile(Project("${path.parent}"), VirtualFile.forPath(path)).let { it to offsetOf(it.text, args[1]) }
}

fun contextCommand(args: List<String>) = rustFileAt(args).let { (file, offset) -> print(InlineCompletionLanguageContextCollector.collect(file, offset)) }
