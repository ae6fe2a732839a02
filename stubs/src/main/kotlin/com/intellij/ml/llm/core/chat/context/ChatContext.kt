// Stand-in for the AI assistant's chat context interfaces: providers registered as
// `com.intellij.llm.chatContextProvider` add items to a new chat.
package com.intellij.ml.llm.core.chat.context

import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import com.intellij.openapi.project.Project

data class ChatContextItem(val provider: String, val text: String)

interface ChatContextProvider {
    fun isApplicable(project: Project, creationContext: ChatCreationContext): Boolean = true

    suspend fun collect(project: Project, creationContext: ChatCreationContext): List<ChatContextItem>
}

/** A provider that works while indexes are being built. */
interface DumbAwareChatContextProvider : ChatContextProvider

/** A provider of parts of the project's technology summary; each part is one item. */
interface ProjectTechnologiesChatContextProvider : ChatContextProvider {
    suspend fun collectParts(project: Project, creationContext: ChatCreationContext): List<String>

    override suspend fun collect(project: Project, creationContext: ChatCreationContext): List<ChatContextItem> =
        collectParts(project, creationContext).map { ChatContextItem(this::class.qualifiedName!!, it) }
}
