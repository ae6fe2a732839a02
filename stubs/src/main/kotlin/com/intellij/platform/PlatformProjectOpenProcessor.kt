// Stand-in for the IDE's folder-opening processor: tells whether this open created the project.
package com.intellij.platform

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key

object PlatformProjectOpenProcessor {
    /** Set by the host on open: true when the folder had no `.idea/` before. */
    val NEW_PROJECT: Key<Boolean> = Key.create("PlatformProjectOpenProcessor.NEW_PROJECT")

    fun isNewProject(project: Project): Boolean = project.getUserData(NEW_PROJECT) == true
}
