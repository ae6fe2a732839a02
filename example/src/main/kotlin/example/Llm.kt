/*
 * Asks each inline completion provider in turn for a process at the offset, and uses the first one
 * given to print its request and its processor's result on the answer read from the third
 * argument's file.
 */
package example

import com.intellij.ide.impl.*
import com.intellij.ml.llm.completion.inline.*
import java.io.*

fun llmCommand(args: List<String>) {
  val (file, offset) = rustFileAt(args)
  val process = IdeHost.extensions<InlineCompletionProcessProvider>("com.intellij.llm.inlineCompletionProcessProvider")
    .firstNotNullOfOrNull { it.createProcess(InlineCodeCompletionContext(file.project, file, offset)) } ?: return println("no completion process at ${args[1]}")
  println("request:\n${process.buildRequest()}\n\nresult:\n${process.createProcessor().process(File(args[2]).readText())}")
}
