package example

import com.intellij.ide.impl.IdeHost
import com.intellij.ide.util.StateFile
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import java.nio.file.Path
import kotlin.system.exitProcess

/** `open DIR [--click TEXT]`: starts the application, opens DIR, prints what the start-up jobs set. */
fun openCommand(args: List<String>) {
    IdeHost.startApplication()
    val project = IdeHost.openProject(Path.of(args.first()))
    StateFile.changes.forEach { println("set $it") }
    val click = args.indexOf("--click").takeIf { it >= 0 }?.let { args[it + 1] }
    if (click != null) {
        val (notification, action) = Notification.shown.flatMap { n -> n.actions.map { n to it } }
            .firstOrNull { it.second.text == click } ?: run {
            System.err.println("no balloon shown has the action \"$click\"")
            exitProcess(1)
        }
        action.actionPerformed(AnActionEvent(project), notification)
    }
}
