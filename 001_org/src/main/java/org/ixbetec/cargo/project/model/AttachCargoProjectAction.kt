package org.ixbetec.cargo.project.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VirtualFile
import org.ixbetec.openapiext.pathAsPath

object AttachCargoProjectAction {
    /**
     * A Cargo.toml in the project's content can be attached unless an attached Cargo project already holds
     * it, as its own manifest or as the manifest of one of its workspace packages.
     */
    fun canBeAttached(project: Project, file: VirtualFile): Boolean {
        if (file.name != "Cargo.toml" || !ProjectFileIndex.getInstance(project).isInContent(file)) return false
        val path = file.pathAsPath
        return project.cargoProjects.allProjects.none { cargoProject ->
            cargoProject.manifest == path || cargoProject.packages.any { it.manifest == path }
        }
    }
}
