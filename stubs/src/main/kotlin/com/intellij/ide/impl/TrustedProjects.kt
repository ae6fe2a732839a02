// Stand-in for the IDE's project trust: the host trusts the folders it opens, except those listed in
// `untrusted-projects.txt` in the config folder's options.
package com.intellij.ide.impl

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

object TrustedProjects {
    @JvmStatic
    fun isTrusted(project: Project): Boolean {
        val untrusted = Path.of(PathManager.getOptionsPath(), "untrusted-projects.txt")
        return project.basePath != null && (!Files.exists(untrusted) || project.basePath !in Files.readAllLines(untrusted))
    }
}
