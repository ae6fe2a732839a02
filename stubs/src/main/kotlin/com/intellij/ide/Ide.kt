// Stand-in for the IDE's application start-up listener, recent-projects list (one path a line in
// the config folder's `options/recentProjects.txt`) and browser (prints the address, opens nothing).
package com.intellij.ide

import com.intellij.openapi.application.PathManager
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

interface ApplicationInitializedListener {
    suspend fun execute(asyncScope: CoroutineScope)
}

class RecentProjectsManagerBase {
    private val file: Path get() = Path.of(PathManager.getOptionsPath(), "recentProjects.txt")

    fun getRecentPaths(): List<String> = if (Files.exists(file)) Files.readAllLines(file).filter { it.isNotBlank() } else emptyList()

    /** Puts [path] first. */
    fun addRecentPath(path: String) {
        Files.createDirectories(file.parent)
        Files.write(file, listOf(path) + getRecentPaths().minus(path))
    }

    companion object {
        fun getInstanceEx(): RecentProjectsManagerBase = RecentProjectsManagerBase()
    }
}

object BrowserUtil {
    fun browse(url: String) = println("browser: $url")
}
