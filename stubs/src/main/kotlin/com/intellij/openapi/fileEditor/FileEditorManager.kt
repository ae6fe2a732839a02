// Stand-in for the IDE's editor tabs: opening a file notifies every file-editor listener the plug-in
// registers under `<projectListeners>`, each created once per project.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
}

class FileEditorManager(val project: Project) {
    private val listeners: List<FileEditorManagerListener> by lazy {
        PluginDescriptor.listeners("projectListeners").filter { it.attribute("topic") == FileEditorManagerListener::class.java.name }
            .map { PluginDescriptor.create(it.className!!, project, project.coroutineScope) }
    }

    fun openFile(file: VirtualFile) = listeners.forEach { it.fileOpened(this, file) }

    companion object {
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
