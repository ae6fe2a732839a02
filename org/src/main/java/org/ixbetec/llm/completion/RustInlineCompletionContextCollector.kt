/*
 * Gathers Rust source context for inline completion by walking the PSI around the caret and
 * writing a condensed view of it into an expansion builder. `start` chooses a root: the outermost
 * enclosing function, else the outermost trait or impl, else the file. It enqueues that root with
 * the references under its signature and installs a use-scope access filter. For queued elements
 * that pass `accept`, `expandLevel` sends each one by PSI type to a helper that copies its text
 * and wraps child declarations or bodies as expandable placeholders. The helpers also enqueue
 * references from types, so the declarations those types name are expanded in later rounds.
 */
package org.ixbetec.llm.completion

import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector
import com.intellij.ml.llm.completion.inline.addChildrenFiltering
import com.intellij.ml.llm.completion.inline.addElementText
import com.intellij.ml.llm.completion.inline.addText
import com.intellij.ml.llm.completion.inline.docComments
import com.intellij.ml.llm.completion.inline.process
import com.intellij.ml.llm.completion.inline.processRange
import com.intellij.ml.llm.completion.inline.skip
import com.intellij.psi.PsiElement
import com.intellij.psi.search.PsiSearchScopeUtil
import com.intellij.psi.util.isAncestor
import com.intellij.psi.util.parentsOfType
import org.ixbetec.lang.core.psi.RsConstant
import org.ixbetec.lang.core.psi.RsEnumItem
import org.ixbetec.lang.core.psi.RsEnumVariant
import org.ixbetec.lang.core.psi.RsFile
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsImplItem
import org.ixbetec.lang.core.psi.RsModItem
import org.ixbetec.lang.core.psi.RsNamedFieldDecl
import org.ixbetec.lang.core.psi.RsStructItem
import org.ixbetec.lang.core.psi.RsTraitItem
import org.ixbetec.lang.core.psi.RsTupleFieldDecl
import org.ixbetec.lang.core.psi.RsTypeAlias
import org.ixbetec.lang.core.psi.RsUseItem
import org.ixbetec.lang.core.psi.ext.RsElement
import org.ixbetec.lang.core.psi.ext.RsFieldDecl
import org.ixbetec.lang.core.psi.ext.RsMod
import org.ixbetec.lang.core.psi.ext.RsStructOrEnumItemElement
import org.ixbetec.lang.core.psi.ext.RsTraitOrImpl
import org.ixbetec.lang.core.psi.ext.block
import org.ixbetec.lang.core.psi.ext.body
import org.ixbetec.lang.core.psi.ext.expandedMembers
import org.ixbetec.lang.core.psi.ext.itemsAndMacros
import org.ixbetec.lang.core.psi.ext.qualifiedName

class RustInlineCompletionContextCollector : InlineCompletionLanguageContextCollector {
    /**
     * Seeds the processor's queue; the `when` below tests `RsFunction` first, so the root for a
     * caret inside a method of an impl is the method, and the impl is not enqueued here.
     */
    override fun start(place: PsiElement, processor: InlineCompletionLanguageContextCollector.Processor) {
        // Outermost enclosing RsFunction, or else the outermost enclosing RsTraitOrImpl
        val deepestParent: RsElement? = place.parentsOfType<RsFunction>(true).lastOrNull()
            ?: place.parentsOfType<RsTraitOrImpl>(true).lastOrNull()
        when (deepestParent) {
            is RsFunction -> {
                processor.enqueue(deepestParent)
                // Enqueuing references from the return type, parameters and body lets the
                // declarations they resolve to be collected as context, not only the function's
                // own text.
                processor.enqueueAllReferencesUnder(deepestParent.retType)
                processor.enqueueAllReferencesUnder(deepestParent.valueParameterList)
                processor.enqueueAllReferencesUnder(deepestParent.block)
            }

            is RsTraitItem -> {
                processor.enqueue(deepestParent)
                processor.enqueueAllReferencesUnder(deepestParent.typeParamBounds)
            }

            is RsImplItem -> {
                // Both the implemented trait and the self type are scanned, so their declarations
                // can be pulled in as context.
                processor.enqueue(deepestParent)
                processor.enqueueAllReferencesUnder(deepestParent.typeReference)
                processor.enqueueAllReferencesUnder(deepestParent.traitRef)
            }

            else -> processor.enqueue(place.containingFile)
        }

        // Every later `isAccessible` check goes through this filter: a declaration is shown only
        // when the caret position lies inside its use scope.
        processor.setupAccessFilter { PsiSearchScopeUtil.isInScope(it.useScope, place) }
    }

    /**
     * Rejects elements from non-Rust files and elements that the PSI manager does not count as
     * project content.
     */
    override fun accept(element: PsiElement): Boolean {
        val containingFile = element.containingFile
        return containingFile is RsFile && element.manager.isInProject(containingFile)
    }

    override fun expandLevel(
        element: PsiElement,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // Element types not listed here add nothing to the builder; named fields end with a comma
        // and newline, while tuple fields end with ", " so they stay on one line.
        when (element) {
            is RsFile -> expandFile(element, builder, processor)
            is RsModItem -> expandModItem(element, builder, processor)
            is RsFunction -> expandFunction(element, builder, processor)
            is RsConstant -> expandConstant(element, builder, processor)
            is RsStructItem -> expandStruct(element, builder, processor)
            is RsNamedFieldDecl -> expandFieldDecl(element, ",\n", builder, processor)
            is RsTupleFieldDecl -> expandFieldDecl(element, ", ", builder, processor)
            is RsEnumItem -> expandEnumItem(element, builder, processor)
            is RsEnumVariant -> expandEnumVariant(element, builder, processor)
            is RsTraitOrImpl -> expandTraitOrImpl(element, builder, processor)
        }
    }

    private fun expandFile(
        element: RsFile,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // Writes a header line with the file name; when `qualifiedName` is null, the " (mod: …)"
        // suffix is left out.
        builder.addText("// file name: ${element.name}${element.qualifiedName?.let { " (mod: $it)" } ?: ""}\n")
        expandMod(element, builder, processor)
    }

    private fun expandModItem(
        element: RsModItem,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // Writes the inline module's text, with its items placed between the braces and laid out
        // by `expandMod`.
        builder.addChildrenWithProcessBetweenBraces(processor, element, element.lbrace, element.rbrace) {
            expandMod(element, builder, processor)
        }
        builder.addText("\n")
    }

    /**
     * Writes the parent's children through `processRange`, which handles the span from `lbrace` to
     * `rbrace`: it writes the opening brace, an optional newline, whatever `action` adds, then the
     * closing brace.
     */
    private fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addChildrenWithProcessBetweenBraces(
        processor: InlineCompletionLanguageContextCollector.Processor,
        parent: PsiElement,
        lbrace: PsiElement?,
        rbrace: PsiElement?,
        addNewLines: Boolean = true,
        action: () -> Unit
    ) {
        // The doc-comment flag is true only when `parent` does not contain the completion element;
        // the same test recurs in every helper below.
        val docFilter = !parent.isAncestor(processor.getCompletionElement(), false)
        addChildrenFiltering(
            parent, processRange(
                docComments(skip(), docFilter), lbrace, rbrace
            ) { element, end ->
                addElementText(element)
                if (addNewLines) addText("\n")
                action()
                addElementText(end)
            }
        )
    }

    private fun expandMod(
        element: RsMod,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // `use` items are copied verbatim, one per line; accessible declarations become expandable
        // entries with an empty placeholder; macros and other items are dropped.
        for (childElement in element.itemsAndMacros) {
            when (childElement) {
                is RsUseItem -> {
                    builder.addElementText(childElement)
                    builder.addText("\n")
                }

                is RsFunction, is RsConstant, is RsStructOrEnumItemElement, is RsTraitOrImpl, is RsTypeAlias, is RsModItem -> {
                    if (processor.isAccessible(childElement)) builder.addExpandable(childElement,"")
                }
            }
        }
    }

    /**
     * Keeps the signature and shows the body only as an expandable "{ ... }"; unlike `start`, it
     * enqueues references from the return type and each parameter but not from the body.
     */
    private fun expandFunction(
        element: RsFunction,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        val docFilter = !element.isAncestor(processor.getCompletionElement(), false)
        builder.addChildrenFiltering(
            element,
            process(docComments(skip(), docFilter), element.body) {
                builder.addExpandable(it, "{ ... }")
            }
        )
        builder.addText("\n")
        processor.enqueueAllReferencesUnder(element.retType)
        element.valueParameterList?.valueParameterList?.forEach { value ->
            processor.enqueueAllReferencesUnder(value)
        }
    }

    private fun expandConstant(
        element: RsConstant,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        val docFilter = !element.isAncestor(processor.getCompletionElement(), false)
        builder.addChildrenFiltering(
            element,
            process(docComments(skip(), docFilter), element.expr) {
                // The threshold is on text length: an initializer such as `1024 * 1024` (11
                // characters) becomes an expandable "...", while `42` (2 characters) is copied as
                // is.
                if (it.textLength > 5) {
                    builder.addExpandable(it, "...")
                } else {
                    builder.addElementText(it)
                }
            }
        )
        builder.addText("\n")
        // Only the declared type is scanned for references; references inside the initializer are
        // not enqueued.
        processor.enqueueAllReferencesUnder(element.typeReference)
    }

    private fun expandStruct(
        element: RsStructItem,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        val docFilter = !element.isAncestor(processor.getCompletionElement(), false)
        // The outer `process` handles the braced field block, and the inner one handles the
        // parenthesised tuple fields; each accessible field becomes an expandable entry for
        // `expandFieldDecl` to fill.
        builder.addChildrenFiltering(
            element,
            process(
                process(docComments(skip(), docFilter), element.blockFields) {
                    builder.addChildrenWithProcessBetweenBraces(processor, it, it.lbrace, it.rbrace) {
                        it.namedFieldDeclList.forEach { decl ->
                            if (processor.isAccessible(decl)) builder.addExpandable(decl, "")
                        }
                    }
                },
                element.tupleFields
            ) {
                // Passing `false` leaves out the newline after the opening parenthesis, so a tuple
                // struct's fields stay on one line.
                builder.addChildrenWithProcessBetweenBraces(processor, it, it.lparen, it.rparen, false) {
                    it.tupleFieldDeclList.forEach { decl ->
                        if (processor.isAccessible(decl)) builder.addExpandable(decl, "")
                    }
                }
            }
        )
        builder.addText("\n")
    }

    private fun expandFieldDecl(
        element: RsFieldDecl,
        separator: String,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // Writes the field's own text, then the separator chosen in `expandLevel`, then queues
        // references from the field's type.
        val docFilter = !element.isAncestor(processor.getCompletionElement(), false)
        builder.addChildrenFiltering(
            element,
            docComments(skip(), docFilter)
        )
        builder.addText(separator)
        processor.enqueueAllReferencesUnder(element.typeReference)
    }

    private fun expandEnumItem(
        element: RsEnumItem,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // The enum body's variants are accessible-filtered and added as expandable entries, which
        // `expandEnumVariant` fills later.
        expandWithInner(element, builder, processor, element.enumBody, { it.lbrace }, { it.rbrace }, { it.enumVariantList })
    }

    private fun expandEnumVariant(
        element: RsEnumVariant,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        val docFilter = !element.isAncestor(processor.getCompletionElement(), false)
        builder.addChildrenFiltering(
            element,
            docComments(skip(), docFilter)
        )
        builder.addText(",\n")
        // References are gathered from the whole variant, so types named in its fields are
        // enqueued.
        processor.enqueueAllReferencesUnder(element)
    }

    private fun expandTraitOrImpl(
        element: RsTraitOrImpl,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor
    ) {
        // Members come from `expandedMembers`; for an impl, the trait and self type are enqueued
        // again because this path can be reached from a module listing and not only from `start`.
        expandWithInner(element, builder, processor, element.members, { it.lbrace }, { it.rbrace }, { it.expandedMembers })
        if (element is RsImplItem) {
            processor.enqueueAllReferencesUnder(element.traitRef)
            processor.enqueueAllReferencesUnder(element.typeReference)
        }
    }

    /**
     * Shared by enums, traits and impls: it writes the element with its doc-comment handling, and
     * for the optional `inner` body it places each accessible member between the braces found by
     * the `lbrace` and `rbrace` getters.
     */
    private fun <INNER : RsElement> expandWithInner(
        element: RsElement,
        builder: InlineCompletionLanguageContextCollector.ExpansionBuilder,
        processor: InlineCompletionLanguageContextCollector.Processor,
        inner: INNER?,
        lbrace: (INNER) -> PsiElement?,
        rbrace: (INNER) -> PsiElement?,
        getExpandedMembers: (INNER) -> List<PsiElement>
    ) {
        val docFilter = !element.isAncestor(processor.getCompletionElement(), false)
        builder.addChildrenFiltering(
            element,
            process(docComments(skip(), docFilter), inner) {
                builder.addChildrenWithProcessBetweenBraces(processor, it, lbrace(it), rbrace(it)) {
                    for (innerElement in getExpandedMembers(it)) {
                        if (processor.isAccessible(innerElement)) builder.addExpandable(innerElement, "")
                    }
                }
            }
        )
        // Ends the declaration with a newline so the next sibling written by `expandMod` starts on
        // its own line.
        builder.addText("\n")
    }
}
