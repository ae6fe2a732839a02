package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.Decision.DeclineReason
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCodeCompletionResponseProcessorBase
import com.intellij.psi.SmartPsiElementPointer
import com.intellij.psi.codeStyle.CodeStyleManager
import com.intellij.psi.util.PsiTreeUtil
import org.ixbetec.lang.core.psi.RsImplItem
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.RsRangeExpr
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

class RustInlineTraitOrImplCompletionResponseProcessor(
    private val traitOrImplPointer: SmartPsiElementPointer<RsTraitOrImpl>,
    context: InlineCodeCompletionContext
): InlineCodeCompletionResponseProcessorBase(context) {
    override fun createAccumulator(): CharStreamAccumulator {
        return CharStreamAccumulator()
    }

    override fun postProcessSuggestion(code: String): ProcessingResult {
        // The suggested items are wrapped in an impl block so that they can be parsed.
        val impl: RsImplItem = RsPsiFactory(project)
            .tryCreateImplItem("impl T {\n$code\n}")
            ?: return ProcessingResult.Declined(DeclineReason.INTERNAL_IDE_PROBLEM)
        // The pointer yields null once the trait or impl no longer exists, and then there is
        // nothing to indent against.
        val traitOrImpl: RsTraitOrImpl = traitOrImplPointer.element
            ?: return ProcessingResult.Declined(DeclineReason.INTERNAL_IDE_PROBLEM)
        if (!impl.checkSyntaxCorrectness())
            return ProcessingResult.Declined(DeclineReason.SYNTAX_ERROR)
        if (!impl.checkDotDotDot())
            return ProcessingResult.Declined(DeclineReason.SYNTAX_ERROR)
        // Comments from the suggestion are stripped before formatting, so only code is inserted.
        impl.removeComments()
        val implTextWithContext = CodeStyleManager.getInstance(context.project)
            .reformat(impl)
            .text.trim()
            .trimImplBody()
        // The body is re-indented to match the trait or impl it is inserted into.
        return ProcessingResult.Processed(implTextWithContext.withContextIndent(traitOrImpl.getContextIndent(traitOrImpl)))
    }

    /**
     * Removes the `impl T {` header and the closing brace wrapped around the code. They are added in the [postProcessSuggestion] method.
     *
     * The code to trim is assumed to have the form
     *
     *     impl T {
     *          code
     *     }
     */
    private fun String.trimImplBody(): String {
        return if (startsWith("impl T {") && endsWith("}"))
            // "impl T {" is 8 characters, so this drops the header and the final brace, e.g. "impl
            // T {\n    fn f() {}\n}" becomes "fn f() {}". Any other text is returned unchanged.
            substring(8, length - 1).trim()
        else
            this
    }

    /**
     * True only if no range expression in the suggestion uses the `...` form.
     */
    private fun RsImplItem.checkDotDotDot(): Boolean =
        PsiTreeUtil.findChildrenOfType(this, RsRangeExpr::class.java).none { it.dotdotdot != null }
}
