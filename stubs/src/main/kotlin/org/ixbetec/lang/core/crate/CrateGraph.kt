// Stand-in for the crate graph: workspace packages and locked dependencies.
package org.ixbetec.lang.core.crate

import com.intellij.openapi.components.*
import com.intellij.openapi.project.*
import org.ixbetec.cargo.project.model.*
import org.ixbetec.cargo.project.workspace.*

class Crate(val cargoTarget: CargoTarget?, val dependencies: List<Pair<String, Crate>>)

val Project.crateGraph: CrateGraphService get() = service()

class CrateGraphService(private val project: Project) {
  // Rebuilt on each read, unlike the plug-in's cached graph; dependencies still come before their
  // dependents.
  val topSortedCrates: List<Crate>
    get() {
      val packages = project.cargoProjects.allProjects.flatMap { it.packages }.associateBy { it.name to it.version }
      val crates = LinkedHashMap<Pair<String, String>, Crate>()
      fun crate(key: Pair<String, String>): Crate = crates.getOrPut(key) {
        val pkg = packages[key] ?: CargoPackage(key.first, key.second, PackageOrigin.DEPENDENCY, null, listOf())
        Crate(CargoTarget(pkg), pkg.dependencies.map { it.first to crate(it) })
      }
      packages.keys.forEach(::crate)
      return crates.values.toList()
    }
}
