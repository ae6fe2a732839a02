// Stand-in for the AI assistant's inline-completion context: the driver that runs a language's
// collector (queue, accept, expandLevel) and the expansion builder with its child filters.
package com.intellij.ml.llm.completion.inline

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.util.descendants
import com.intellij.psi.util.isAncestor

/** Handles a child itself (true) or leaves it to have its text appended (false). */
typealias ChildFilter = (PsiElement) -> Boolean

interface InlineCompletionLanguageContextCollector {
    fun start(place: PsiElement, processor: Processor)
    fun accept(element: PsiElement): Boolean
    fun expandLevel(element: PsiElement, builder: ExpansionBuilder, processor: Processor)

    class Processor(val collector: InlineCompletionLanguageContextCollector, private val place: PsiElement) {
        val queue = mutableListOf<PsiElement>()
        private var filter: (PsiElement) -> Boolean = { true }
        fun enqueue(element: PsiElement) {
            if (element !in queue && collector.accept(element)) queue += element
        }
        fun enqueueAllReferencesUnder(element: PsiElement?) {
            element?.descendants()?.forEach { it.reference?.resolve()?.let(::enqueue) }
        }
        fun setupAccessFilter(filter: (PsiElement) -> Boolean) { this.filter = filter }
        fun isAccessible(element: PsiElement): Boolean = filter(element)
        fun getCompletionElement(): PsiElement = place
    }

    class ExpansionBuilder(val processor: Processor) {
        val text = StringBuilder()
        val written = mutableListOf<PsiElement>()
        /** The expansion when [element] holds the caret, was enqueued or has no [placeholder]; else the placeholder. */
        fun addExpandable(element: PsiElement, placeholder: String) =
            if (placeholder.isEmpty() || element in processor.queue || element.isAncestor(processor.getCompletionElement(), false)) expand(element)
            else addText(placeholder)

        /** What expandLevel adds for [element], or its text when it adds nothing. */
        fun expand(element: PsiElement) {
            written += element
            val length = text.length
            processor.collector.expandLevel(element, this, processor)
            if (text.length == length) addElementText(element)
        }
    }

    companion object {
        private val EP = ExtensionPointName<InlineCompletionLanguageContextCollector>("com.intellij.llm.inlineCompletionContextCollector")

        /** The registered collectors' context at [place]: each enqueued element once, unless written inside another. */
        fun collect(place: PsiElement): String = EP.extensionList.joinToString("") { collector ->
            val builder = ExpansionBuilder(Processor(collector, place).also { collector.start(place, it) })
            val queue = builder.processor.queue
            var i = 0
            while (i < queue.size) queue[i++].let { e -> if (builder.written.none { it.isAncestor(e, false) }) builder.expand(e) }
            builder.text
        }
    }
}

/** Appends [text]; space that would start a line is dropped, so lines start flush. */
fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addText(text: String) {
    this.text.append(if (this.text.isEmpty() || this.text.endsWith('\n')) text.trimStart() else text)
}

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addElementText(element: PsiElement) = addText(element.text)

fun InlineCompletionLanguageContextCollector.ExpansionBuilder.addChildrenFiltering(element: PsiElement, filter: ChildFilter) =
    element.children.forEach { if (!filter(it)) addElementText(it) }


fun skip(): ChildFilter = { true }

fun docComments(inner: ChildFilter, enabled: Boolean): ChildFilter =
    { enabled && it is PsiComment && "DOC" in it.elementType.debugName && inner(it) }

fun <T : PsiElement> process(inner: ChildFilter, target: T?, action: (T) -> Unit): ChildFilter =
    { if (target != null && it === target) true.also { action(target) } else inner(it) }

fun processRange(inner: ChildFilter, start: PsiElement?, end: PsiElement?, action: (PsiElement, PsiElement) -> Unit): ChildFilter {
    var inside = false
    return { child ->
        if (end == null || child !== start && !inside) inner(child)
        else {
            if (child === start) action(child, end)
            inside = child !== end
            true
        }
    }
}
