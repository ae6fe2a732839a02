package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.ml.llm.completion.inline.InlineCompletionProcess
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/**
 * Asks the model about the element holding the caret: the request shows the declarations the context
 * collector gathers and the element's text with `<INSERT_CODE_HERE>` at the caret.
 */
abstract class RustCodeInlineCompletionProcess<T : PsiElement>(
    protected val elementPointer: SmartPsiElementPointer<T>,
    context: InlineCodeCompletionContext
) : InlineCompletionProcess(context) {
    abstract val declarations: String
    abstract val prompt: String
    abstract val instructions: String

    override fun buildRequest(): String? {
        val element = elementPointer.element ?: return null
        val file = context.file
        val caret = context.offset - element.startOffset
        val code = element.text.substring(0, caret) + "<INSERT_CODE_HERE>" + element.text.substring(caret)
        val declared = InlineCompletionLanguageContextCollector.collect(file.findElementAt(context.offset) ?: file)
        return listOf(declarations, declared.trim(), prompt, code, instructions).joinToString("\n\n")
    }
}
