/*
 * Supplies the trait- or impl-specific prompt texts for inline completion inside a Rust trait or
 * impl, and hands each model response to RustInlineTraitOrImplCompletionResponseProcessor, which
 * parses the inserted items inside a wrapper impl block, declines syntax errors, and returns
 * reformatted, re-indented code.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessor
import com.intellij.psi.SmartPsiElementPointer
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

class RustTraitOrImplInlineCompletionProcess(
    elementPointer: SmartPsiElementPointer<RsTraitOrImpl>,
    isTrait: Boolean,
    context: InlineCodeCompletionContext
) : RustCodeInlineCompletionProcess<RsTraitOrImpl>(elementPointer, context) {

    /**
     * Chosen once at construction, e.g. isTrait = true makes the prompt ask about "the trait
     * below" and the instructions forbid generating the whole trait definition.
     */
    private val item: String = if (isTrait) "trait" else "impl"

    override val declarations: String =
        "Consider the following declarations:"

    override val prompt: String =
        "What do you think, should something be inserted instead of <INSERT_CODE_HERE> in the $item below," +
        " or is the $item already okay?"

    override val instructions: String =
        "If some code should be inserted at the position <INSERT_CODE_HERE>, then answer with the new code to insert.\n" +
        "Don't generate the whole $item definition."

    override fun createProcessor(): InlineCodeCompletionResponseProcessor {
        return RustInlineTraitOrImplCompletionResponseProcessor(elementPointer, context)
    }
}
