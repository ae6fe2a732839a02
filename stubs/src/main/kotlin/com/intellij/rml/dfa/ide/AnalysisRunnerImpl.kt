// Stand-in for the engine's IDE runner: runs the analyses in order in the calling thread.
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.AnalysisRunner
import com.intellij.rml.dfa.DfaAssign
import com.intellij.rml.dfa.SinglePassAnalysisDescription
import com.intellij.rml.dfa.atttributes.DFATuple

class AnalysisRunnerImpl(@Suppress("unused") private val project: Project) : AnalysisRunner {
    override fun run(spec: SinglePassAnalysisDescription, facts: List<DfaAssign>): Map<String, List<DFATuple>> =
        spec.analyses.fold(emptyMap()) { relations, analysis -> relations + analysis.run(facts) }
}
