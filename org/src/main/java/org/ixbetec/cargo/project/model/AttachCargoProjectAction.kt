package org.ixbetec.cargo.project.model

import com.intellij.openapi.project.*
import com.intellij.openapi.roots.*
import com.intellij.openapi.vfs.*
import org.ixbetec.openapiext.*

object AttachCargoProjectAction {
    /** A Cargo.toml of the project that no attached Cargo project holds. */
    fun canBeAttached(project: Project, file: VirtualFile) = file.name == "Cargo.toml" && ProjectFileIndex.getInstance(project).isInContent(file) &&
        project.cargoProjects.allProjects.none { p -> p.manifest == file.pathAsPath || p.packages.any { it.manifest == file.pathAsPath } }
}
