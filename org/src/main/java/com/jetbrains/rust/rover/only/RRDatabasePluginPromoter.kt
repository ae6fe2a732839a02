/*
 * When a project opens, this suggests buying the database plugin, at most once per IDE
 * installation, if a dataSources.xml file exists in the global options folder or in the project's
 * .idea folder and the plugin is not installed. The checks run from cheapest to costliest: first
 * an application-wide flag, then the plugin lookup, then file checks on the IO dispatcher. The
 * flag is set before the balloon, with its PurchaseDbPluginAction, is shown on the EDT.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.util.PropertiesComponent
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ixbetec.RsBundle
import org.ixbetec.ide.notifications.showBalloon
import org.ixbetec.stdext.toPath
import java.nio.file.Files
import java.nio.file.Path

/**
 * Shows a suggestion to install the database-plugin if the user appears to use it's features.
 */
class RRDatabasePluginPromoter : ProjectActivity {

    override suspend fun execute(project: Project) {
        val props = PropertiesComponent.getInstance()
        if (props.getBoolean(DB_PLUGIN_PROMOTER_ONCE_KEY))
            return // Only balloon once per IDE installation
        // If the plugin id cannot be found, the lookup yields null, and the plugin counts as not
        // installed.
        if (PluginId.findId("com.intellij.database")?.let { PluginManagerCore.isPluginInstalled(it) } == true)
            return // Db plugin is already installed
        val hasDsXml = withContext(Dispatchers.IO) {
            val optionsPath = PathManager.getOptionsPath().toPath()
            val globalDataSources = optionsPath.dataSources()
            // The global file is checked first. A project with a null basePath can only match
            // through the global file.
            Files.exists(globalDataSources) || project.basePath?.let { projectPath ->
                Files.exists(projectPath.toPath().resolve(".idea").dataSources())
            } ?: false
        }
        if (!hasDsXml)
            return
        // updateValue reports whether the stored flag changed. If another run has already set it,
        // this run returns without a balloon.
        if (!props.updateValue(DB_PLUGIN_PROMOTER_ONCE_KEY, true))
            return // Check and set "done" atomically, to avoid spamming.
        withContext(Dispatchers.EDT) {
            project.showBalloon(
                "org.ixbetec.database.plugin.suggestion",
                RsBundle.message("notification.database.plugin.suggestion.title"),
                RsBundle.message("notification.database.plugin.suggestion.text"),
                NotificationType.INFORMATION, PurchaseDbPluginAction()
            )
        }
    }
}

internal const val DB_PLUGIN_PROMOTER_ONCE_KEY: String = "com.jetbrains.rust.rover.only.RRDatabasePluginPromoter"

/**
 * Builds the dataSources.xml path from either the options folder or a project's .idea folder.
 */
internal fun Path.dataSources(): Path = resolve("dataSources.xml")
