package org.ixbetec.ide.notifications

import com.intellij.notification.*
import com.intellij.openapi.project.*

fun Project.showBalloon(groupId: String, title: String, content: String, type: NotificationType, vararg actions: NotificationAction) =
    Notification(groupId, title, content, type).apply { actions.forEach { addAction(it) } }.notify(this)
