/*
 * Runs the full-line completion hooks on a suggestion placed at a LINE:COL offset of a Rust file,
 * always taking the first extension registered at each point. It prints what kind of element lies
 * at the offset, then each error the correctness checker finds, then the file text with the
 * suggestion inserted and its imports fixed.
 */
package example

import com.intellij.ide.impl.*
import com.intellij.ml.inline.completion.features.correctness.*
import com.intellij.platform.ml.impl.correctness.autoimport.*
import org.ixbetec.lang.core.psi.*
import org.jetbrains.completion.full.line.language.*

private fun <T> fullLine(ep: String) = IdeHost.extensions<T>("com.intellij.fullLine.$ep")[0]

fun completeCommand(args: List<String>) {
  val (file, at) = rustFileAt(args)
  val text = file.text
  val s = fullLine<FullLineStringLiteralSupporter>("stringLiteralSupporter")
  file.findElementAt(at)?.let { println("string: ${s.isStringElement(it)}, quote: ${s.getQuote(it, at)?.text}, comment: ${s.isComment(it)}") }
  // The checker gets the current line's text before the offset as prefix, the suggestion, and the
  // rest of that line as suffix.
  fullLine<SuggestionEnricherBase>("correctnessChecker")
    .checkSuggestion(file, at, text.take(at).substringAfterLast('\n'), args[2], text.drop(at).substringBefore('\n'), null)
    .forEach { (r, severity, id) -> println("error ${r.startOffset}..${r.endOffset} $severity $id") }
  // The import fixer works on a new PSI file built from the text with the suggestion spliced in at
  // the offset.
  val accepted = RsPsiFactory(file.project).createPsiFile(text.take(at) + args[2] + text.drop(at))
  fullLine<InspectionBasedImportFixer>("importFixer").fixImports(accepted)
  print(accepted.text)
}
