// Stand-in for the IDE's dialogs: Swing OK/Cancel, or a test's answer.
package com.intellij.openapi.ui

import com.intellij.openapi.project.*
import javax.swing.*

abstract class DialogWrapper(project: Project?) {
  var title = ""
  protected abstract fun createCenterPanel(): JComponent?

  fun showAndGet(): Boolean {
    val pane = JOptionPane(createCenterPanel(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
    TestDialogManager.testDialog?.let { return it.show(title) == 0 }
    pane.createDialog(title).isVisible = true
    return pane.value == JOptionPane.OK_OPTION
  }
}

fun interface TestDialog {
  fun show(message: String): Int
}

object TestDialogManager {
  var testDialog: TestDialog? = null
    private set

  fun setTestDialog(dialog: TestDialog?) {
    testDialog = dialog
  }
}
