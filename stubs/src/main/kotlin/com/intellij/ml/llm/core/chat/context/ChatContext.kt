// Stand-in for the AI assistant's chat context providers.
package com.intellij.ml.llm.core.chat.context

import com.intellij.ml.llm.core.chat.session.*
import com.intellij.openapi.project.*

class ChatContextItem(val provider: String, val text: String)

interface ChatContextProvider {
  fun isApplicable(project: Project, creationContext: ChatCreationContext) = true
  suspend fun collect(project: Project, creationContext: ChatCreationContext): List<ChatContextItem>
}

interface DumbAwareChatContextProvider : ChatContextProvider

interface ProjectTechnologiesChatContextProvider : ChatContextProvider {
  suspend fun collectParts(project: Project, creationContext: ChatCreationContext): List<String>

  override suspend fun collect(project: Project, creationContext: ChatCreationContext) =
    collectParts(project, creationContext).map { ChatContextItem(this::class.qualifiedName!!, it) }
}
