// Stand-in for the IDE's tool windows: showing one prints it.
package com.intellij.openapi.wm

import com.intellij.openapi.project.*

class ToolWindow(val id: String) {
  var isVisible = false
    private set

  fun show() {
    isVisible = true
    println("Tool window shown: $id")
  }
}

class ToolWindowManager {
  private val windows = HashMap<String, ToolWindow>()

  /**
   * Never null, unlike the IDE's, for an unregistered id.
   */
  fun getToolWindow(id: String): ToolWindow? = windows.getOrPut(id) { ToolWindow(id) }

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
