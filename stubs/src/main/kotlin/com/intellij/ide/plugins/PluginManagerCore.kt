// Stand-in for the IDE's plug-in manager: a plug-in is installed when the config folder's
// `plugins/` holds a folder or file named by its id.
package com.intellij.ide.plugins

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.extensions.PluginId
import java.nio.file.Files
import java.nio.file.Path

object PluginManagerCore {
    fun isPluginInstalled(id: PluginId): Boolean = Files.exists(Path.of(PathManager.getPluginsPath(), id.idString))
}
