package org.ixbetec.ide.notifications

import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/**
 * Shows a balloon of the notification group [groupId] in this project, with [actions] as its links.
 */
fun Project.showBalloon(
    groupId: String,
    title: String,
    content: String,
    type: NotificationType,
    vararg actions: NotificationAction
) {
    val notification = Notification(groupId, title, content, type)
    actions.forEach { notification.addAction(it) }
    notification.notify(this)
}
