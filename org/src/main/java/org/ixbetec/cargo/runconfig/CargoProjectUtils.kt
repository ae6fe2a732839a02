package org.ixbetec.cargo.runconfig

import com.intellij.openapi.project.*
import org.ixbetec.cargo.project.model.*

val Project.hasCargoProject: Boolean get() = cargoProjects.allProjects.isNotEmpty()
