/*
 * The provider walks up the PSI tree from the element at the offset and decides by the first
 * RsMembers or RsBlock it meets.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.*
import com.intellij.psi.createSmartPointer
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl

/** Starts [RustTraitOrImplInlineCompletionProcess] in a trait or impl body, not in a function. */
class RustTraitOrImplInlineCompletionProcessProvider : InlineCompletionProcessProvider {
    /**
     * If an RsBlock is nearer than the members list, its parent is tested instead and is usually
     * no trait or impl, giving null; the Boolean passed tells a trait from an impl.
     */
    override fun createProcess(context: InlineCodeCompletionContext) = (generateSequence(context.file.findElementAt(context.offset)) { it.parent }
        .firstOrNull { it is RsMembers || it is RsBlock }?.parent as? RsTraitOrImpl)
        ?.let { RustTraitOrImplInlineCompletionProcess(it.createSmartPointer(), it is RsTraitItem, context) }
}
