// Stand-in for the IDE host itself: starts the application and opens project folders, running the
// plug-in's registered start-up extensions.
package com.intellij.ide.impl

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.RecentProjectsManagerBase
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.PlatformProjectOpenProcessor
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

object IdeHost {
    /** Starts the application: runs every registered application-initialized listener. */
    fun startApplication() = runBlocking {
        extensions<ApplicationInitializedListener>("com.intellij.applicationInitializedListener").forEach { it.execute(this) }
    }

    /**
     * Opens [dir] as a project: it is new when it has no `.idea/` yet; the folder joins the recent
     * projects, then every registered post-startup activity runs.
     */
    fun openProject(dir: Path): Project {
        val project = Project(dir.toAbsolutePath().normalize().toString())
        val idea = dir.resolve(".idea")
        project.putUserData(PlatformProjectOpenProcessor.NEW_PROJECT, !Files.isDirectory(idea))
        Files.createDirectories(idea)
        RecentProjectsManagerBase.getInstanceEx().addRecentPath(project.basePath!!)
        ProjectManager.getInstance().openProjects.add(project)
        runBlocking { extensions<ProjectActivity>("com.intellij.postStartupActivity").forEach { it.execute(project) } }
        return project
    }

    /** The registered class of each extension named [epName]. */
    fun <T> extensions(epName: String): List<T> = PluginDescriptor.extensions(epName).map { it.instance() }
}
