package example

import com.intellij.ml.inline.completion.features.correctness.SuggestionEnricherBase
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.ml.impl.correctness.autoimport.InspectionBasedImportFixer
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.jetbrains.completion.full.line.language.FullLineStringLiteralSupporter
import java.io.File

private fun <T> fullLine(ep: String): T =
    PluginDescriptor.extensions("com.intellij.fullLine.$ep").first { it.attribute("language") == "Rust" }.instance()

/** `complete FILE LINE:COL SUGGESTION`: string facts at the caret, errors, the text once accepted. */
fun completeCommand(args: List<String>) {
    val (path, position, suggestion) = args
    val factory = RsPsiFactory(Project(null))
    val text = File(path).readText()
    val file = factory.createPsiFile(text)
    val at = offsetOf(text, position)
    val s = fullLine<FullLineStringLiteralSupporter>("stringLiteralSupporter")
    file.findElementAt(at)?.let { println("string: ${s.isStringElement(it)}, quote: ${s.getQuote(it, at)?.text}, comment: ${s.isComment(it)}") }
    fullLine<SuggestionEnricherBase>("correctnessChecker")
        .checkSuggestion(file, at, text.take(at).substringAfterLast('\n'), suggestion, text.drop(at).substringBefore('\n'), null)
        .forEach { println("error ${it.location.startOffset}..${it.location.endOffset} ${it.severity} ${it.id}") }
    val accepted = factory.createPsiFile(text.take(at) + suggestion + text.drop(at))
    fullLine<InspectionBasedImportFixer>("importFixer").fixImports(accepted)
    print(accepted.text)
}
