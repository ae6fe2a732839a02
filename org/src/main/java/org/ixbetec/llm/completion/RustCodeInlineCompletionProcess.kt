/*
 * Builds the model request for an element held through a smart pointer. Subclasses supply the
 * declarations, prompt and instructions. buildRequest joins these with the collected context and
 * the element's text, marked at the caret.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.*
import com.intellij.psi.*

/** Asks the model about the element at the caret, after the context collected there. */
abstract class RustCodeInlineCompletionProcess<T : PsiElement>(
    protected val elementPointer: SmartPsiElementPointer<T>,
    context: InlineCodeCompletionContext
) : InlineCompletionProcess(context) {
    abstract val declarations: String
    abstract val prompt: String
    abstract val instructions: String

    // Gives null once the pointer no longer resolves. The caret is made relative to the element:
    // element at 100 and caret at 104 put the marker after its fourth character. Parts are
    // separated by blank lines.
    override fun buildRequest() = elementPointer.element?.let {
        val caret = context.offset - it.startOffset
        listOf(declarations, InlineCompletionLanguageContextCollector.collect(context.file, context.offset).trim(), prompt,
            it.text.replaceRange(caret, caret, "<INSERT_CODE_HERE>"), instructions).joinToString("\n\n")
    }
}
