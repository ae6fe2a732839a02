/*
 * Prints the chat context that each applicable provider registered at the chat context extension
 * point collects for the project opened from the first argument, tagged with the provider's class
 * name.
 */
package example

import com.intellij.ide.impl.*
import com.intellij.ml.llm.core.chat.context.*
import com.intellij.ml.llm.core.chat.session.*
import kotlinx.coroutines.*
import java.nio.file.*

fun chatCommand(args: List<String>) {
  val project = IdeHost.openProject(Path.of(args[0]))
  val context = ChatCreationContext()
  runBlocking {
    for (p in IdeHost.extensions<ChatContextProvider>("com.intellij.llm.chatContextProvider")) if (p.isApplicable(project, context))
      p.collect(project, context).forEach { println("${p::class.simpleName}: ${it.text}") }
  }
}
