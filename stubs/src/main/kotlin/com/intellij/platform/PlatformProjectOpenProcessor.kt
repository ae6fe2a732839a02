// Stand-in for the IDE's folder-opening processor.
package com.intellij.platform

import com.intellij.openapi.project.*
import com.intellij.openapi.util.*

object PlatformProjectOpenProcessor {
  val NEW_PROJECT = Key.create<Boolean>("NEW_PROJECT")
  fun isNewProject(project: Project) = project.getUserData(NEW_PROJECT) == true
}
