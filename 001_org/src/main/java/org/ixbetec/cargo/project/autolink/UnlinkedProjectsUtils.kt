package org.ixbetec.cargo.project.autolink

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.VirtualFile
import org.ixbetec.cargo.project.model.AttachCargoProjectAction
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.openapiext.pathAsPath
import java.awt.GridLayout
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel

object UnlinkedProjectsUtils {
    private const val CARGO_TOML = "Cargo.toml"

    /** The project's record that the dialog was shown, in its `.idea/` folder. */
    private fun dialogShownFlag(project: Project): Path? =
        project.basePath?.let { Path.of(it, ".idea", "org.ixbetec.attach.projects.dialog.shown") }

    fun checkAttachProjectsDialogShown(project: Project): Boolean = dialogShownFlag(project)?.let { Files.exists(it) } == true

    fun rememberAttachProjectsDialogShown(project: Project) {
        val flag = dialogShownFlag(project) ?: return
        Files.createDirectories(flag.parent)
        Files.writeString(flag, "true")
    }

    /** The nearest Cargo.toml in the folders from the one of [file] up to the project folder. */
    fun findTargetCargoToml(project: Project, file: VirtualFile): VirtualFile? {
        val root = Path.of(project.basePath ?: return null)
        return generateSequence(file.parent) { it.parent }.takeWhile { it.pathAsPath.startsWith(root) }
            .firstNotNullOfOrNull { it.findChild(CARGO_TOML) }
    }

    fun cargoTomlFilesFromIndex(project: Project): List<VirtualFile> {
        val files = mutableListOf<VirtualFile>()
        ProjectFileIndex.getInstance(project).iterateContent { if (it.name == CARGO_TOML && !it.isDirectory) files += it; true }
        return files
    }

    /**
     * Offers the [cargoTomlFiles] that can be attached, the one at [targetCargoToml] checked, attaches the
     * checked ones and then opens the Cargo tool window.
     */
    suspend fun showAttachProjectsDialog(project: Project, cargoTomlFiles: Collection<VirtualFile>, targetCargoToml: Path) {
        val checkBoxes = cargoTomlFiles.filter { AttachCargoProjectAction.canBeAttached(project, it) }.associateWith {
            JCheckBox(Path.of(project.basePath!!).relativize(it.pathAsPath).toString(), it.pathAsPath == targetCargoToml)
        }
        val dialog = object : DialogWrapper(project) {
            init {
                title = "Attach Cargo Projects"
            }

            override fun createCenterPanel() = JPanel(GridLayout(0, 1)).apply {
                add(JLabel("These Cargo projects are not attached. Attach the checked ones?"))
                checkBoxes.values.forEach { add(it) }
            }
        }
        if (checkBoxes.isEmpty() || !dialog.showAndGet()) return
        val attached = checkBoxes.filterValues { it.isSelected }.keys.filter { project.cargoProjects.attachCargoProject(it.pathAsPath) }
        if (attached.isNotEmpty()) openCargoToolWindow(project)
    }
}
