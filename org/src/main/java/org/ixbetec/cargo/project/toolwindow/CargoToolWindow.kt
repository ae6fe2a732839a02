/*
 * Shows the project's tool window with id "Cargo", and does nothing when no such window is
 * registered.
 */
package org.ixbetec.cargo.project.toolwindow

import com.intellij.openapi.project.*
import com.intellij.openapi.wm.*

object CargoToolWindow {
    fun openToolWindow(project: Project) {
        ToolWindowManager.getInstance(project).getToolWindow("Cargo")?.show()
    }
}
