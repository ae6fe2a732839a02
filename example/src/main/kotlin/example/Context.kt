/*
 * Turns a file path and a LINE:COL argument into a Rust file and offset, and prints the
 * inline-completion language context collected there.
 */
package example

import com.intellij.ml.llm.completion.inline.*

fun rustFileAt(args: List<String>) = rsFile(args[0]).let { it to offsetOf(it.text, args[1]) }

fun contextCommand(args: List<String>) = rustFileAt(args).let { (file, offset) -> print(InlineCompletionLanguageContextCollector.collect(file, offset)) }
