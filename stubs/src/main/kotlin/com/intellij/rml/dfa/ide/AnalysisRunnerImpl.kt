// Stand-in for the engine's IDE runner (runs in the calling thread).
package com.intellij.rml.dfa.ide

import com.intellij.openapi.project.*
import com.intellij.rml.dfa.*

class AnalysisRunnerImpl(project: Project) : AnalysisRunner
