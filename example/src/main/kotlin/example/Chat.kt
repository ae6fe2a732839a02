package example

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.llm.core.chat.context.ChatContextProvider
import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

/** `chat DIR`: the context each applicable registered chat context provider collects for a new chat. */
fun chatCommand(args: List<String>) {
    val project = IdeHost.openProject(Path.of(args[0]))
    val creationContext = ChatCreationContext()
    runBlocking {
        for (provider in IdeHost.extensions<ChatContextProvider>("com.intellij.llm.chatContextProvider")) {
            if (!provider.isApplicable(project, creationContext)) continue
            provider.collect(project, creationContext).forEach { println("${provider::class.simpleName}: ${it.text}") }
        }
    }
}
