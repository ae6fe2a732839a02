// Stand-in for the IDE's post-startup activity: the host runs each registered one after opening a project.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
    suspend fun execute(project: Project)
}
