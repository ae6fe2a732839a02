package example

import com.intellij.lang.LanguageExtension
import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ml.impl.correctness.autoimport.InspectionBasedImportFixer
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.jetbrains.completion.full.line.language.FullLineStringLiteralSupporter
import java.nio.file.Path

private fun <T> fullLine(name: String): T = LanguageExtension<T>("com.intellij.fullLine.$name").forLanguage("Rust")!!

/** `complete FILE LINE:COL SUGGESTION`: string facts at the caret, the suggestion's errors, the text after accepting it. */
fun completeCommand(args: List<String>) {
    val (path, position, suggestion) = args
    val virtualFile = VirtualFile.forPath(Path.of(path))
    val project = Project(virtualFile.parent?.path)
    val file = RsPsiFactory.findFile(project, virtualFile)
    val text = file.text
    val offset = offsetOf(text, position)
    val strings = fullLine<FullLineStringLiteralSupporter>("stringLiteralSupporter")
    file.findElementAt(offset)?.let {
        println("string: ${strings.isStringElement(it)}, quote: ${strings.getQuote(it, offset)?.text}, comment: ${strings.isComment(it)}")
    }
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    val lineEnd = text.indexOf('\n', offset).takeIf { it >= 0 } ?: text.length
    fullLine<SuggestionEnricherBase>("correctnessChecker")
        .checkSuggestion(file, offset, text.substring(lineStart, offset), suggestion, text.substring(offset, lineEnd), null)
        .forEach { println("error ${it.location.startOffset}..${it.location.endOffset} ${it.severity} ${it.id}") }
    val accepted = RsPsiFactory(project).createPsiFile(text.take(offset) + suggestion + text.drop(offset))
    fullLine<InspectionBasedImportFixer>("importFixer").fixImports(accepted, accepted.findElementAt(offset))
    print(accepted.text)
}
