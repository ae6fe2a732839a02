package org.ixbetec.cargo.project.toolwindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

object CargoToolWindow {
    private const val ID = "Cargo"

    /** Shows the Cargo tool window; call it on the EDT. */
    fun openToolWindow(project: Project) {
        ToolWindowManager.getInstance(project).getToolWindow(ID)?.show()
    }
}
