// Stand-in for the IDE host (starts, opens folders) and project trust.
package com.intellij.ide.impl

import com.intellij.ide.*
import com.intellij.openapi.extensions.*
import com.intellij.openapi.project.*
import com.intellij.openapi.startup.*
import com.intellij.platform.*
import kotlinx.coroutines.*
import java.nio.file.*

object IdeHost {
  fun startApplication() = runBlocking {
    extensions<ApplicationInitializedListener>("com.intellij.applicationInitializedListener").forEach { it.execute(this) }
  }

  fun openProject(dir: Path): Project {
    val project = Project(dir.toAbsolutePath().normalize().toString())
    val idea = dir.resolve(".idea")
    project.putUserData(PlatformProjectOpenProcessor.NEW_PROJECT, !Files.isDirectory(idea))
    Files.createDirectories(idea)
    RecentProjectsManagerBase.getInstanceEx().addRecentPath(project.basePath!!)
    runBlocking { extensions<ProjectActivity>("com.intellij.postStartupActivity").forEach { it.execute(project) } }
    return project
  }

  fun <T> extensions(epName: String): List<T> = PluginDescriptor.extensions(epName).map { it.instance() }
}

object TrustedProjects {
  /**
   * Any non-default project counts as trusted here, whereas the platform checks the trust recorded
   * for the project's location.
   */
  fun isTrusted(project: Project) = !project.isDefault
}
