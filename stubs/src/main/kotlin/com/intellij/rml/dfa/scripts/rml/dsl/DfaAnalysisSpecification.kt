// Stand-in for the engine's analysis specification: one analysis turning facts into named relations.
package com.intellij.rml.dfa.scripts.rml.dsl

import com.intellij.rml.dfa.DfaAssign
import com.intellij.rml.dfa.atttributes.DFATuple

abstract class DfaAnalysisSpecification {
    open fun run(facts: List<DfaAssign>): Map<String, List<DFATuple>> = emptyMap()
}
