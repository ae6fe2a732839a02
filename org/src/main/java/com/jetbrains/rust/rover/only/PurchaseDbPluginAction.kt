/*
 * Adds a notification action that opens the database plugin's purchase page in the browser;
 * RRDatabasePluginPromoter attaches it to its suggestion balloon.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.BrowserUtil
import com.intellij.notification.Notification
import com.intellij.notification.NotificationAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.IdeUrlTrackingParametersProvider
import org.ixbetec.RsBundle

internal class PurchaseDbPluginAction : NotificationAction(RsBundle.message("notification.database.plugin.suggestion.buy")) {
    override fun actionPerformed(e: AnActionEvent, notification: Notification) {
        val buyUrl = "https://plugins.jetbrains.com/purchase-link/PDB"
        // The tracking provider returns the purchase address with its parameters added, and the
        // browser opens that result rather than the bare address.
        val augmentedUrl = IdeUrlTrackingParametersProvider.getInstance().augmentUrl(buyUrl)
        BrowserUtil.browse(augmentedUrl)
    }
}
