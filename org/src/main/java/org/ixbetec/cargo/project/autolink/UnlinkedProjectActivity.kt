/*
 * Opens the Cargo tool window for a project from suspending code, switching to the EDT first.
 */
package org.ixbetec.cargo.project.autolink

import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.ixbetec.cargo.project.toolwindow.CargoToolWindow

suspend fun openCargoToolWindow(project: Project) {
    // Tool window UI has to be touched on the EDT.
    withContext(Dispatchers.EDT) {
        CargoToolWindow.openToolWindow(project)
    }
}
