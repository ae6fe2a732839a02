package com.jetbrains.rust.rover.only

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.registry.Registry

/**
 * Disable new terminal promotion in terminal tool window
 */
class NewTerminalPromotionDisabler : ProjectActivity {
  /**
   * Runs on every project open, so the flag is forced back to false each time.
   */
  override suspend fun execute(project: Project) {
    Registry.get("terminal.new.ui.show.promotion").setValue(false)
  }
}
