// Stand-in for the IDE's folder-opening processor.
package com.intellij.platform

import com.intellij.openapi.project.*
import com.intellij.openapi.util.*

object PlatformProjectOpenProcessor {
    /** Set by the host: true when the folder had no `.idea/` before. */
    val NEW_PROJECT = Key.create<Boolean>("NEW_PROJECT")
    fun isNewProject(project: Project) = project.getUserData(NEW_PROJECT) == true
}
