// Stand-in for the IDE's intention-preview diff: chunks of changed (trimmed) lines.
package com.intellij.codeInsight.intention.impl.preview

import com.github.difflib.*
import com.intellij.diff.comparison.*
import com.intellij.openapi.fileTypes.*
import com.intellij.openapi.util.*

class IntentionPreviewDiffResult(val diffs: List<DiffInfo>) {
  class DiffInfo(val fileText: String, val startLine: Int, val deleted: Boolean, val updatedRanges: List<TextRange>)

  companion object {
    /**
     * fileType and policy go unused; lines always compare trimmed, whereas the platform compares
     * by the given policy.
     */
    fun create(fileType: FileType, updatedText: String, origText: String, policy: ComparisonPolicy) =
      IntentionPreviewDiffResult(DiffUtils.diff(origText.lines(), updatedText.lines()) { a, b -> a.trim() == b.trim() }.deltas.map { d ->
        val deleted = d.target.lines.isEmpty()
        val chunk = if (deleted) d.source else d.target
        val text = chunk.lines.joinToString("\n")
        DiffInfo(text, chunk.position, deleted, DiffUtils.diff(d.source.lines.joinToString("\n").toList(), text.toList()).deltas
          .filter { it.target.size() > 0 }.map { TextRange(it.target.position, it.target.last() + 1) })
      })
  }
}
