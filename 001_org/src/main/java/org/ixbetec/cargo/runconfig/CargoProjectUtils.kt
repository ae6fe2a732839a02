package org.ixbetec.cargo.runconfig

import com.intellij.openapi.project.Project
import org.ixbetec.cargo.project.model.cargoProjects

/** True when the project has an attached Cargo project. */
val Project.hasCargoProject: Boolean get() = cargoProjects.allProjects.isNotEmpty()
