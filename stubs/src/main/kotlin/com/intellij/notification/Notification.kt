// Stand-in for the IDE's notifications: printed and kept.
package com.intellij.notification

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.project.*

enum class NotificationType { INFORMATION }

abstract class NotificationAction(val text: String) {
  abstract fun actionPerformed(e: AnActionEvent, notification: Notification)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  val actions = mutableListOf<NotificationAction>()
  fun addAction(action: NotificationAction) = apply { actions += action }

  /**
   * Prints and records it, ignoring project, where the IDE shows a balloon.
   */
  fun notify(project: Project?) {
    shown += this
    println("notification [$groupId] $type: $title\n  $content" + actions.joinToString("") { "\n  [${it.text}]" })
  }

  companion object {
    val shown = mutableListOf<Notification>()
  }
}
