/*
 * Reports which popular crates the workspace depends on, as a single chat context line. It reads
 * the crate graph inside a read action, visits only crates whose package originates in the
 * workspace, and keeps those direct dependencies whose package name is in POPULAR_CRATES as "name
 * version" strings.
 */
package org.ixbetec.llm.context

import com.intellij.ml.llm.core.chat.context.ProjectTechnologiesChatContextProvider
import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import org.ixbetec.cargo.project.workspace.PackageOrigin
import org.ixbetec.ide.statistics.POPULAR_CRATES
import org.ixbetec.lang.core.crate.crateGraph

class RustProjectTechnologiesChatContextProvider : ProjectTechnologiesChatContextProvider {
    override suspend fun collectParts(project: Project, creationContext: ChatCreationContext): List<String> {
        val crates = runReadAction { project.crateGraph.topSortedCrates }
        // A set, so a dependency shared by several workspace crates, e.g. serde 1.0.0 used by two
        // members, is listed once.
        val importantDependencies = mutableSetOf<String>()
        crates.forEach { crate ->
            if (crate.cargoTarget?.pkg?.origin == PackageOrigin.WORKSPACE) {
                crate.dependencies.forEach { (_, dependency) ->
                    dependency.cargoTarget?.pkg?.let { pkg ->
                        if (pkg.name in POPULAR_CRATES) {
                            importantDependencies.add("${pkg.name} ${pkg.version}")
                        }
                    }
                }
            }
        }

        val context = if (importantDependencies.isNotEmpty()) {
            "Installed crates: ${importantDependencies.joinToString(", ")}"
        } else {
            // If the dependencies are not present, then we have nothing to add
            return emptyList()
        }

        // One string, e.g. "Installed crates: serde 1.0.0, tokio 1.0.0", in the set's insertion
        // order, which follows the topologically sorted crates.
        return listOf(context)
    }
}
