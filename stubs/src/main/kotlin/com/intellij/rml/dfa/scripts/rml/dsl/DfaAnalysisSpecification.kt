// Stand-in for the engine's analysis specification.
package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.*
import com.intellij.rml.dfa.atttributes.*

interface DfaAnalysisSpecification {
  fun run(facts: List<DfaAssign>): Map<String, List<DFATuple>> = emptyMap()
}
