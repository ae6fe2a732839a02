// Stand-in for the crate graph: a crate for each workspace package of the attached Cargo projects and
// for each dependency they name, at the version Cargo.lock resolves; dependencies come first.
package org.ixbetec.lang.core.crate

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.ixbetec.cargo.project.model.CargoPackage
import org.ixbetec.cargo.project.model.CargoTarget
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.project.workspace.PackageOrigin

class Crate(val cargoTarget: CargoTarget?, val dependencies: List<Pair<String, Crate>>)

val Project.crateGraph: CrateGraphService get() = service()

class CrateGraphService(private val project: Project) {
    val topSortedCrates: List<Crate>
        get() {
            val packages = project.cargoProjects.allProjects.flatMap { it.packages }.associateBy { it.name to it.version }
            val crates = LinkedHashMap<Pair<String, String>, Crate>()
            fun crate(key: Pair<String, String>): Crate = crates[key] ?: run {
                val pkg = packages[key] ?: CargoPackage(key.first, key.second, PackageOrigin.DEPENDENCY, null, emptyList())
                Crate(CargoTarget(pkg), pkg.dependencies.map { it.first to crate(it) }).also { crates[key] = it }
            }
            packages.keys.forEach { crate(it) }
            return crates.values.toList()
        }
}
