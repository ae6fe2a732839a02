// Stand-in for the IDE's dialogs: a modal Swing dialog with OK and Cancel, which a test answers
// through TestDialogManager instead.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.JComponent
import javax.swing.JOptionPane

abstract class DialogWrapper(protected val project: Project?) {
    var title: String = ""

    protected abstract fun createCenterPanel(): JComponent?

    /** True when the dialog is closed with OK. */
    fun showAndGet(): Boolean {
        val panel = createCenterPanel()
        TestDialogManager.testDialog?.let { return it.show(title) == OK_EXIT_CODE }
        val pane = JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION)
        pane.createDialog(title).isVisible = true
        return pane.value == JOptionPane.OK_OPTION
    }

    companion object {
        const val OK_EXIT_CODE = 0
    }
}

/** A test's answer to the dialog titled [message]: its exit code. */
fun interface TestDialog {
    fun show(message: String): Int
}

object TestDialogManager {
    var testDialog: TestDialog? = null
        private set

    @JvmStatic
    fun setTestDialog(dialog: TestDialog?) {
        testDialog = dialog
    }
}
