// Stand-in for the IDE host itself: starts the application and opens project folders, running the
// plug-in's registered start-up extensions.
package com.intellij.ide.impl

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Path

object IdeHost {
    /** Opens [dir] as a project. */
    fun openProject(dir: Path): Project {
        val project = Project(dir.toAbsolutePath().normalize().toString())
        ProjectManager.getInstance().openProjects.add(project)
        return project
    }

    /** The registered class of each extension named [epName]. */
    fun <T> extensions(epName: String): List<T> = PluginDescriptor.extensions(epName).map { it.instance() }
}
