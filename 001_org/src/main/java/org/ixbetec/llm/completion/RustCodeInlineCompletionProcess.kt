package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.ml.llm.completion.inline.InlineCompletionProcess
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/** Asks the model about the element at the caret, after the context collected there. */
abstract class RustCodeInlineCompletionProcess<T : PsiElement>(
    protected val elementPointer: SmartPsiElementPointer<T>,
    context: InlineCodeCompletionContext
) : InlineCompletionProcess(context) {
    abstract val declarations: String
    abstract val prompt: String
    abstract val instructions: String

    override fun buildRequest(): String? {
        val element = elementPointer.element ?: return null
        val caret = context.offset - element.startOffset
        val declared = InlineCompletionLanguageContextCollector.collect(context.file, context.offset).trim()
        return listOf(declarations, declared, prompt, element.text.replaceRange(caret, caret, "<INSERT_CODE_HERE>"), instructions)
            .joinToString("\n\n")
    }
}
