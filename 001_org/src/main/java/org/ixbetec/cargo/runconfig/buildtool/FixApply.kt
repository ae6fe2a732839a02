package org.ixbetec.cargo.runconfig.buildtool

import com.intellij.openapi.editor.RangeMarker

/**
 * One edit of a compiler-suggested fix: [range] marks the text to replace in the file's document,
 * [suggestedReplacement] is the text that goes there.
 */
class FixApply(val range: RangeMarker, val suggestedReplacement: String)
