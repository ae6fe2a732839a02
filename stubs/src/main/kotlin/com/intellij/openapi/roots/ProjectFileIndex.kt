// Stand-in for the IDE's file index: no target/ or dot folders.
package com.intellij.openapi.roots

import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*
import java.nio.file.*

class ProjectFileIndex(project: Project) {
  private val root = Path.of(project.basePath!!)

  // Only the project's base folder counts as content here, not module content roots.
  fun isInContent(file: VirtualFile) = file.toNioPath().startsWith(root) &&
    root.relativize(file.toNioPath()).toList().dropLast(1).none { "$it" == "target" || "$it".startsWith(".") }

  fun iterateContent(processor: (VirtualFile) -> Boolean): Boolean =
    Files.walk(root).use { paths -> paths.map { VirtualFile.forPath(it) }.filter(::isInContent).allMatch(processor) }

  companion object {
    fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
