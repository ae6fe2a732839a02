// Stand-in for the IDE's post-startup activity.
package com.intellij.openapi.startup

import com.intellij.openapi.project.*

interface ProjectActivity {
  suspend fun execute(project: Project)
}
