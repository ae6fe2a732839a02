/*
 * Finds Cargo manifests in a project that are not attached yet and offers them in a dialog. A
 * project-level property records whether that dialog was shown, and a small service holds a
 * volatile in-progress flag. The dialog lists each attachable Cargo.toml as a check box,
 * pre-checking the target manifest, and opens the Cargo tool window once at least one attach
 * succeeds.
 */
package org.ixbetec.cargo.project.autolink

import com.intellij.ide.util.*
import com.intellij.openapi.project.*
import com.intellij.openapi.roots.*
import com.intellij.openapi.ui.*
import com.intellij.openapi.vfs.*
import org.ixbetec.cargo.project.model.*
import org.ixbetec.openapiext.*
import java.awt.*
import java.nio.file.*
import javax.swing.*

class UnlinkedProjectsStatusService {
    // Volatile, so a value set on one thread is seen by others; only the two methods below change
    // it.
    @Volatile
    var isInProgress = false
        private set

    fun startProcessing() { isInProgress = true }
    fun finishProcessing() { isInProgress = false }
}

object UnlinkedProjectsUtils {
    private const val DIALOG_SHOWN = "org.ixbetec.attach.projects.dialog.shown"

    fun checkAttachProjectsDialogShown(project: Project) = PropertiesComponent.getInstance(project).getBoolean(DIALOG_SHOWN)

    /**
     * Stored as the string "true", which getBoolean reads back as true.
     */
    fun rememberAttachProjectsDialogShown(project: Project) = PropertiesComponent.getInstance(project).setValue(DIALOG_SHOWN, "true")

    /**
     * Walks up from the file's parent and returns the nearest Cargo.toml, stopping at the first
     * folder outside the base path, which must not be null. For base /p and file /p/a/src/main.rs
     * it tries /p/a/src, /p/a, then /p.
     */
    fun findTargetCargoToml(project: Project, file: VirtualFile): VirtualFile? =
        generateSequence(file.parent) { it.parent }.takeWhile { it.pathAsPath.startsWith(project.basePath!!) }
            .firstNotNullOfOrNull { it.findChild("Cargo.toml") }

    fun cargoTomlFilesFromIndex(project: Project) = buildList {
        // Returning true keeps the visit going over all content files; folders named Cargo.toml
        // are skipped.
        ProjectFileIndex.getInstance(project).iterateContent { if (it.name == "Cargo.toml" && !it.isDirectory) add(it); true }
    }

    suspend fun showAttachProjectsDialog(project: Project, cargoTomlFiles: Collection<VirtualFile>, targetCargoToml: Path) {
        // Only manifests that canBeAttached accepts get a box, labeled by path relative to the
        // project base; only the box for targetCargoToml starts checked.
        val checkBoxes = cargoTomlFiles.filter { AttachCargoProjectAction.canBeAttached(project, it) }
            .associateWith { JCheckBox(it.path.removePrefix("${project.basePath}/"), it.pathAsPath == targetCargoToml) }
        val dialog = object : DialogWrapper(project) {
            init {
                title = "Attach Cargo Projects"
            }

            override fun createCenterPanel() = JPanel(GridLayout(0, 1)).apply {
                add(JLabel("These Cargo projects are not attached. Attach the checked ones?"))
                checkBoxes.values.forEach { add(it) }
            }
        }
        // With no attachable manifest the dialog is never shown; cancelling it ends here too.
        if (checkBoxes.isEmpty() || !dialog.showAndGet()) return
        // count attaches every checked manifest without stopping early, and openCargoToolWindow
        // runs only if attachCargoProject returned true for at least one.
        if (checkBoxes.filterValues { it.isSelected }.keys.count { project.cargoProjects.attachCargoProject(it.pathAsPath) } > 0) openCargoToolWindow(project)
    }
}
