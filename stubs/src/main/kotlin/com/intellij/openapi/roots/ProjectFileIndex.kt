// Stand-in for the IDE's project file index: the files under the project folder, build output
// (`target`) and VCS or IDE folders (names starting with a dot) left out.
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

fun interface ContentIterator {
    fun processFile(file: VirtualFile): Boolean
}

class ProjectFileIndex(private val project: Project) {
    private val root: Path? get() = project.basePath?.let { Path.of(it) }

    private fun isExcluded(dirName: String): Boolean = dirName == "target" || dirName.startsWith(".")

    fun isInContent(file: VirtualFile): Boolean {
        val root = root ?: return false
        val path = file.toNioPath()
        return path.startsWith(root) && root.relativize(path).toList().dropLast(1).none { isExcluded(it.toString()) }
    }

    /** Visits the content files and folders, parents first, until [iterator] returns false. */
    fun iterateContent(iterator: ContentIterator): Boolean = root?.let { visit(VirtualFile.forPath(it), iterator) } ?: true

    private fun visit(file: VirtualFile, iterator: ContentIterator): Boolean = iterator.processFile(file) &&
        file.children.filterNot { it.isDirectory && isExcluded(it.name) }.all { visit(it, iterator) }

    companion object {
        fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
    }
}
