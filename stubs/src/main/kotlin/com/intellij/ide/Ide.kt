// Stand-in for the IDE's start-up listener, recent projects and browser (prints).
package com.intellij.ide

import com.intellij.openapi.application.*
import kotlinx.coroutines.*
import java.nio.file.*

interface ApplicationInitializedListener {
  suspend fun execute(asyncScope: CoroutineScope)
}

class RecentProjectsManagerBase {
  private val file = Path.of(PathManager.getOptionsPath(), "recentProjects.txt")
  fun getRecentPaths(): List<String> = if (Files.exists(file)) Files.readAllLines(file).filter { it.isNotBlank() } else listOf()

  fun addRecentPath(path: String) {
    Files.createDirectories(file.parent)
    Files.write(file, listOf(path) + (getRecentPaths() - path))
  }

  companion object {
    fun getInstanceEx() = RecentProjectsManagerBase()
  }
}

object BrowserUtil {
  /**
   * Prints the URL to standard output rather than opening a browser as the platform does.
   */
  fun browse(url: String) = println("browser: $url")
}
