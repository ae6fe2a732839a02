package example

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessorBase.ProcessingResult.Processed
import com.intellij.ml.llm.completion.inline.InlineCompletionProcessProvider
import com.intellij.openapi.extensions.ExtensionPointName
import java.nio.file.Files
import java.nio.file.Path

/** `llm FILE LINE:COL ANSWER_FILE`: the request the registered provider's process builds, then the processed answer. */
fun llmCommand(args: List<String>) {
    val (file, offset) = rustFileAt(args)
    val context = InlineCodeCompletionContext(file.project, file, offset)
    val process = ExtensionPointName<InlineCompletionProcessProvider>("com.intellij.llm.inlineCompletionProcessProvider")
        .extensionList.firstNotNullOfOrNull { it.createProcess(context) } ?: return println("no completion process at ${args[1]}")
    println("request:\n${process.buildRequest()}\n\nresult:")
    val result = process.createProcessor().process(Files.readString(Path.of(args[2])))
    println((result as? Processed)?.text ?: result)
}
