// Stand-in for the IDE's plug-in manager: plug-ins in plugins/.
package com.intellij.ide.plugins

import com.intellij.openapi.application.*
import com.intellij.openapi.extensions.*
import java.nio.file.*

object PluginManagerCore {
  fun isPluginInstalled(id: PluginId) = Files.exists(Path.of(PathManager.getPluginsPath(), id.idString))
}
