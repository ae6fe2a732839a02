/*
 * Adds one chat context item telling the model to prefer Rust when no language is otherwise given,
 * and applies only to projects that have a Cargo project.
 */
package org.ixbetec.llm.context

import com.intellij.ml.llm.core.chat.context.ChatContextItem
import com.intellij.ml.llm.core.chat.context.DumbAwareChatContextProvider
import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import com.intellij.openapi.project.Project
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.cargo.runconfig.hasCargoProject

class RustPreferableLanguageChatContextPartProvider : DumbAwareChatContextProvider {
    override suspend fun collect(project: Project, creationContext: ChatCreationContext): List<ChatContextItem> {
        var lang = "Rust"

        // Versions come from each Cargo project's rustc info, skipping projects without a parsed
        // version.
        val versions = project.cargoProjects.allProjects.mapNotNull { it.rustcInfo?.version?.semver?.parsedVersion }
        // The version is appended only if exactly one distinct version remains, so two projects on
        // 1.75.0 give "Rust 1.75.0", while mixed versions or none leave plain "Rust".
        versions.distinct().singleOrNull()?.toString()?.let {
            lang += " $it"
        }

        return listOf(
            ChatContextItem(
                provider = this::class.qualifiedName!!,
                text = "Prefer $lang language if the used language and toolset are not defined below or in the user messages.",
            )
        )
    }

    override fun isApplicable(project: Project, creationContext: ChatCreationContext): Boolean {
        return project.hasCargoProject
    }
}
