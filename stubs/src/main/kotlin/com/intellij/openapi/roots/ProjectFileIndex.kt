// Stand-in for the IDE's project file index: the files under the project folder, build output
// (`target`) and VCS or IDE folders (names starting with a dot) left out.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import java.nio.file.Path

class ProjectFileIndex(project: Project) {
    private val root = project.basePath?.let { Path.of(it) }

    fun isInContent(file: VirtualFile): Boolean = root != null && file.toNioPath().startsWith(root) &&
        root.relativize(file.toNioPath()).toList().dropLast(1).none { it.toString() == "target" || it.toString().startsWith(".") }

    /** Visits the content files until [processor] returns false. */
    fun iterateContent(processor: (VirtualFile) -> Boolean): Boolean = root == null ||
        Files.walk(root).use { paths -> paths.map { VirtualFile.forPath(it) }.filter(::isInContent).allMatch(processor) }

    companion object {
        fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
    }
}
