// Stand-in for the AI assistant's chat creation context.
package com.intellij.ml.llm.core.chat.session

class ChatCreationContext
