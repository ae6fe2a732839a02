// Stand-in for the IDE's notifications: a shown notification is printed (group, title, text, action
// texts) and kept, so the host can run its actions.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR }

abstract class NotificationAction(val text: String) {
    abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    val actions: MutableList<NotificationAction> = mutableListOf()

    fun addAction(action: NotificationAction): Notification = apply { actions += action }

    fun notify(project: Project?) {
        shown += this
        println("notification [$groupId] $type: $title\n  $content" + actions.joinToString("") { "\n  [${it.text}]" })
    }

    companion object {
        /** Every notification shown in this run. */
        val shown: MutableList<Notification> = mutableListOf()
    }
}
