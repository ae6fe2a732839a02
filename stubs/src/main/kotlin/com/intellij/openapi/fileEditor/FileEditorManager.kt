// Stand-in for the IDE's editor tabs: notifies the registered listeners.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.extensions.*
import com.intellij.openapi.project.*
import com.intellij.openapi.vfs.*

interface FileEditorManagerListener {
  fun fileOpened(source: FileEditorManager, file: VirtualFile) {}
}

class FileEditorManager(project: Project) {
  private val listeners by lazy {
    PluginDescriptor.listeners("projectListeners").filter { it.attribute("topic") == FileEditorManagerListener::class.java.name }
      .map { PluginDescriptor.create<FileEditorManagerListener>(it.className!!, project, project.coroutineScope) }
  }
  /**
   * Only notifies listeners and returns nothing, where the IDE's openFile also opens an editor.
   */
  fun openFile(file: VirtualFile) = listeners.forEach { it.fileOpened(this, file) }

  companion object {
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
