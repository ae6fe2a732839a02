/*
 * Starts the application, opens the project and prints each recorded state change. With --click
 * TEXT, it runs the action with that text from the first shown balloon that has one, or exits with
 * status 1 if none does.
 */
package example

import com.intellij.ide.impl.*
import com.intellij.ide.util.*
import com.intellij.notification.*
import com.intellij.openapi.actionSystem.*
import kotlin.system.*
import java.nio.file.*

fun openCommand(args: List<String>) {
  IdeHost.startApplication()
  val project = IdeHost.openProject(Path.of(args[0]))
  StateFile.changes.forEach { println("set $it") }
  // zipWithNext pairs each argument with the next, so --click may appear anywhere in the list.
  val click = args.zipWithNext().firstOrNull { it.first == "--click" }?.second ?: return
  val (notification, action) = Notification.shown.flatMap { n -> n.actions.map { n to it } }.firstOrNull { it.second.text == click }
    ?: run { System.err.println("no balloon shown has the action \"$click\""); exitProcess(1) }
  action.actionPerformed(AnActionEvent(project), notification)
}
