/*
 * Offers a dialog to attach the Cargo project of a file just opened in an editor. Early returns
 * skip headless runs, untrusted projects, a disabled advanced setting, uninitialized Cargo
 * projects, a dialog already recorded as shown, and a lookup already in progress. Otherwise the
 * status service is marked busy, and a coroutine on the given scope finds the target Cargo.toml,
 * shows the dialog on the EDT and records that it was shown. The completion handler ends
 * processing however the coroutine finishes.
 */
package org.ixbetec.cargo.project.autolink

import com.intellij.ide.impl.TrustedProjects
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.application.smartReadAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.ixbetec.cargo.project.model.AttachCargoProjectAction
import org.ixbetec.cargo.project.model.cargoProjects
import org.ixbetec.openapiext.pathAsPath

class UnlinkedProjectEditorListener(
    private val project: Project,
    private val cs: CoroutineScope
) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        val app = ApplicationManager.getApplication()
        if (app.isHeadlessEnvironment) return

        if (!TrustedProjects.isTrusted(project)) return

        if (!AdvancedSettings.getBoolean("org.ixbetec.show.attach.projects.dialog.on.file.opened")) return
        if (!project.cargoProjects.initialized) return
        if (UnlinkedProjectsUtils.checkAttachProjectsDialogShown(project)) return

        if (project.service<UnlinkedProjectsStatusService>().isInProgress) return

        project.service<UnlinkedProjectsStatusService>().startProcessing()

        cs.launch {
            // smartReadAction waits for indexing to finish, because the Cargo.toml list comes from
            // the index; a null result ends the coroutine with no dialog.
            val cargoTomlPathToFiles = smartReadAction(project) {
                val cargoToml = UnlinkedProjectsUtils.findTargetCargoToml(project, file)
                if (cargoToml == null || !AttachCargoProjectAction.canBeAttached(project, cargoToml)) {
                    return@smartReadAction null
                }

                return@smartReadAction cargoToml.pathAsPath to UnlinkedProjectsUtils.cargoTomlFilesFromIndex(project)
            } ?: return@launch

            // With no indexed Cargo.toml files there is nothing to offer, so no dialog is shown
            // and nothing is recorded.
            if (cargoTomlPathToFiles.second.isEmpty()) return@launch

            // The non-modal state defers the dialog until no modal dialog is open.
            withContext(Dispatchers.EDT + ModalityState.nonModal().asContextElement()) {
                UnlinkedProjectsUtils.showAttachProjectsDialog(
                    project,
                    cargoTomlPathToFiles.second,
                    cargoTomlPathToFiles.first,
                )
            }

            // This runs only after the dialog call returns, so any early exit above leaves the
            // dialog unrecorded.
            UnlinkedProjectsUtils.rememberAttachProjectsDialogShown(project)
        }.invokeOnCompletion { project.service<UnlinkedProjectsStatusService>().finishProcessing() }
    }
}
