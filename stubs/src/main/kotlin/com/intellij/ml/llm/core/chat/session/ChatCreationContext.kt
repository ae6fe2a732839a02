// Stand-in for the AI assistant's description of how a chat is being created.
package com.intellij.ml.llm.core.chat.session

class ChatCreationContext
