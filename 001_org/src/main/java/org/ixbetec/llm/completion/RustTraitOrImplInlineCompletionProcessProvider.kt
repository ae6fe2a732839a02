package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCodeCompletionContext
import com.intellij.ml.llm.completion.inline.InlineCompletionProcess
import com.intellij.ml.llm.completion.inline.InlineCompletionProcessProvider
import com.intellij.psi.createSmartPointer
import org.ixbetec.lang.core.psi.RsBlock
import org.ixbetec.lang.core.psi.RsMembers
import org.ixbetec.lang.core.psi.RsTraitItem
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

/**
 * Starts [RustTraitOrImplInlineCompletionProcess] when the caret is inside the body of a trait or impl,
 * but not inside a function body there.
 */
class RustTraitOrImplInlineCompletionProcessProvider : InlineCompletionProcessProvider {
    override fun createProcess(context: InlineCodeCompletionContext): InlineCompletionProcess? {
        val members = generateSequence(context.file.findElementAt(context.offset)) { it.parent }
            .firstOrNull { it is RsMembers || it is RsBlock } as? RsMembers ?: return null
        val traitOrImpl = members.parent as RsTraitOrImpl
        return RustTraitOrImplInlineCompletionProcess(traitOrImpl.createSmartPointer(), traitOrImpl is RsTraitItem, context)
    }
}
