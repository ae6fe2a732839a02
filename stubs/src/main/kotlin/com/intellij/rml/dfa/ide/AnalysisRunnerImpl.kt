// Stand-in for the engine's IDE runner (runs in the calling thread).
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.Project
import com.intellij.rml.dfa.AnalysisRunner

class AnalysisRunnerImpl(project: Project) : AnalysisRunner
