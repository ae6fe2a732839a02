// Stand-in for the AI assistant's inline completion: context collection, processes, answers.
package com.intellij.ml.llm.completion.inline

import com.intellij.ide.impl.*
import com.intellij.ml.llm.completion.inline.InlineCompletionLanguageContextCollector.*
import com.intellij.openapi.project.*
import com.intellij.psi.*
import com.intellij.psi.util.*

typealias ChildFilter = (PsiElement) -> Boolean

interface InlineCompletionLanguageContextCollector {
  fun start(place: PsiElement, processor: Processor)
  fun accept(element: PsiElement): Boolean
  fun expandLevel(element: PsiElement, builder: ExpansionBuilder, processor: Processor)

  class Processor(val collector: InlineCompletionLanguageContextCollector, val place: PsiElement) {
    val queue = mutableListOf<PsiElement>()
    var isAccessible: (PsiElement) -> Boolean = { true }
    fun enqueue(e: PsiElement) { if (e !in queue && collector.accept(e)) queue += e }
    fun enqueueAllReferencesUnder(e: PsiElement?) { e?.descendants()?.forEach { it.reference?.resolve()?.let(::enqueue) } }
    fun setupAccessFilter(f: (PsiElement) -> Boolean) { isAccessible = f }
    fun getCompletionElement() = place
  }

  class ExpansionBuilder(val processor: Processor) {
    val text = StringBuilder()
    val written = mutableListOf<PsiElement>()
    fun addExpandable(e: PsiElement, placeholder: String) {
      if (placeholder.isNotEmpty() && e !in processor.queue && !e.isAncestor(processor.place, false)) return addText(placeholder)
      written += e
      val length = text.length
      processor.collector.expandLevel(e, this, processor)
      if (text.length == length) addElementText(e)
    }
  }

  companion object {
    fun collect(file: PsiFile, offset: Int) = (file.findElementAt(offset) ?: file).let { place ->
      IdeHost.extensions<InlineCompletionLanguageContextCollector>("com.intellij.llm.inlineCompletionContextCollector").joinToString("") { c ->
        ExpansionBuilder(Processor(c, place).also { c.start(place, it) }).run {
          var i = 0
          with(processor.queue) { while (i < size) get(i++).let { e -> if (written.none { it.isAncestor(e, false) }) addExpandable(e, "") } }
          text
        }
      }
    }
  }
}

fun ExpansionBuilder.addText(s: String) { text.append(if (text.isEmpty() || text.endsWith('\n')) s.trimStart() else s) }
fun ExpansionBuilder.addElementText(e: PsiElement) = addText(e.text)
fun ExpansionBuilder.addChildrenFiltering(e: PsiElement, filter: ChildFilter) = e.children.forEach { if (!filter(it)) addElementText(it) }

fun skip(): ChildFilter = { true }
fun docComments(inner: ChildFilter, enabled: Boolean): ChildFilter = { enabled && it is PsiComment && "DOC" in "${it.elementType}" && inner(it) }
fun <T : PsiElement> process(inner: ChildFilter, target: T?, action: (T) -> Unit): ChildFilter =
  { if (it === target) true.also { action(target) } else inner(it) }
fun processRange(inner: ChildFilter, start: PsiElement?, end: PsiElement?, action: (PsiElement, PsiElement) -> Unit): ChildFilter {
  var inside = false
  return { if (end == null || it !== start && !inside) inner(it) else { if (!inside) action(it, end); inside = it !== end; true } }
}

class InlineCodeCompletionContext(val project: Project, val file: PsiFile, val offset: Int)

interface InlineCompletionProcessProvider {
  fun createProcess(context: InlineCodeCompletionContext): InlineCompletionProcess?
}

abstract class InlineCompletionProcess(val context: InlineCodeCompletionContext) {
  abstract fun buildRequest(): String?
  abstract fun createProcessor(): InlineCodeCompletionResponseProcessor
}

object Decision { enum class DeclineReason { INTERNAL_IDE_PROBLEM, SYNTAX_ERROR } }

typealias InlineCodeCompletionResponseProcessor = InlineCodeCompletionResponseProcessorBase

abstract class InlineCodeCompletionResponseProcessorBase(val context: InlineCodeCompletionContext) {
  val project get() = context.project
  abstract fun createAccumulator(): CharStreamAccumulator
  abstract fun postProcessSuggestion(code: String): ProcessingResult
  fun process(answer: String) = postProcessSuggestion("${createAccumulator().text.append(answer)}")

  class CharStreamAccumulator { val text = StringBuilder() }

  sealed class ProcessingResult {
    data class Processed(val text: String) : ProcessingResult() { override fun toString() = text }
    data class Declined(val reason: Decision.DeclineReason) : ProcessingResult()
  }

  fun PsiElement.checkSyntaxCorrectness() = descendants().none { it is PsiErrorElement }
  fun PsiElement.removeComments() = descendants().filterIsInstance<PsiComment>().toList().forEach { (it.prevSibling as? PsiWhiteSpace)?.delete(); it.delete() }
  fun PsiElement.getContextIndent(e: PsiElement) = containingFile.text.take(e.startOffset).substringAfterLast('\n').takeWhile(Char::isWhitespace)
  fun String.withContextIndent(indent: String) = lines().joinToString("\n$indent")
}
