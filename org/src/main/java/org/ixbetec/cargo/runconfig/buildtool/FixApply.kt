package org.ixbetec.cargo.runconfig.buildtool

import com.intellij.openapi.editor.RangeMarker

/** One edit of a compiler fix: [range] gets [suggestedReplacement]. */
class FixApply(val range: RangeMarker, val suggestedReplacement: String)
