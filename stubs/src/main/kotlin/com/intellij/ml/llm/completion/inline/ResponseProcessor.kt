// Stand-in for the AI assistant's inline-completion processes: the place of a completion, the providers
// the host asks for a process, and the base that post-processes the model's answer.
package com.intellij.ml.llm.completion.inline

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiWhiteSpace
import com.intellij.psi.util.descendants

class InlineCodeCompletionContext(val project: Project, val file: PsiFile, val offset: Int)

interface InlineCompletionProcessProvider {
    fun createProcess(context: InlineCodeCompletionContext): InlineCompletionProcess?
}

abstract class InlineCompletionProcess(val context: InlineCodeCompletionContext) {
    /** The text sent to the model; null when its element is gone. */
    abstract fun buildRequest(): String?
    abstract fun createProcessor(): InlineCodeCompletionResponseProcessor
}

object Decision {
    enum class DeclineReason { INTERNAL_IDE_PROBLEM, SYNTAX_ERROR }
}

interface InlineCodeCompletionResponseProcessor {
    fun process(answer: String): InlineCodeCompletionResponseProcessorBase.ProcessingResult
}

abstract class InlineCodeCompletionResponseProcessorBase(val context: InlineCodeCompletionContext) : InlineCodeCompletionResponseProcessor {
    val project: Project get() = context.project
    abstract fun createAccumulator(): CharStreamAccumulator
    abstract fun postProcessSuggestion(code: String): ProcessingResult

    /** The answer streams into the accumulator, then what it gathered is post-processed. */
    override fun process(answer: String): ProcessingResult =
        postProcessSuggestion(createAccumulator().apply { text.append(answer) }.text.toString())

    sealed class ProcessingResult {
        data class Processed(val text: String) : ProcessingResult()
        data class Declined(val reason: Decision.DeclineReason) : ProcessingResult()
    }

    open class CharStreamAccumulator {
        val text = StringBuilder()
    }

    fun PsiElement.checkSyntaxCorrectness(): Boolean = descendants().none { it is PsiErrorElement }

    /** Deletes the comments with the space before each. */
    fun PsiElement.removeComments() = descendants().filterIsInstance<PsiComment>().toList().forEach {
        (it.prevSibling as? PsiWhiteSpace)?.delete()
        it.delete()
    }

    /** The indent of the line [element] starts on, in this element's file. */
    fun PsiElement.getContextIndent(element: PsiElement): String = containingFile.text.let { text ->
        text.substring(text.lastIndexOf('\n', element.startOffset - 1) + 1).takeWhile { it == ' ' || it == '\t' }
    }

    /** Every line but the first (which goes at the caret) gets [indent]. */
    fun String.withContextIndent(indent: String): String = lines().joinToString("\n$indent")
}
