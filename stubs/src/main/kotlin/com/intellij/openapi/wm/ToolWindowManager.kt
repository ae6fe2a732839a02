// Stand-in for the IDE's tool windows: the host holds a window for any id; showing one prints it.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class ToolWindow(val id: String) {
    var isVisible: Boolean = false
        private set

    fun show() {
        isVisible = true
        println("Tool window shown: $id")
    }
}

class ToolWindowManager {
    private val windows = ConcurrentHashMap<String, ToolWindow>()

    fun getToolWindow(id: String): ToolWindow? = windows.computeIfAbsent(id, ::ToolWindow)

    companion object {
        fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
    }
}
