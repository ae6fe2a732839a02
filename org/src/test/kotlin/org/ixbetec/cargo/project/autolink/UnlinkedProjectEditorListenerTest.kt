/*
 * Checks that opening a file of a Cargo project that is not yet attached offers it in a dialog,
 * and checks the helpers that pick its manifest and decide whether it may be attached. open fakes
 * a session with a display, answers every dialog with a fixed exit code and waits for the
 * project's coroutines, so the assertions see finished work.
 */
package org.ixbetec.cargo.project.autolink

import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.*
import org.ixbetec.cargo.project.model.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.SwingUtilities

class UnlinkedProjectEditorListenerTest {
    @TempDir
    lateinit var dir: Path
    private val dialogs = mutableListOf<String>()
    /**
     * This is lazy so that it runs after JUnit has injected dir; an eager initialiser would read
     * dir too early.
     */
    private val project by lazy {
        System.setProperty("ide.config.dir", "$dir/config")
        for (path in listOf("Cargo.toml", "p/crates/c/Cargo.toml", "p/tools/b/Cargo.toml", "p/target/debug/Cargo.toml", "p/tools/b/src/main.rs"))
            dir.resolve(path).toFile().apply { parentFile.mkdirs() }.writeText("[package]\nname = \"x\"\n")
        dir.resolve("p/Cargo.toml").toFile().writeText("[workspace]\nmembers = [\"crates/*\"]\n")
        IdeHost.openProject(dir.resolve("p"))
    }

    private fun file(path: String) = VirtualFile.forPath(dir.resolve("p/$path"))

    /** Opens [paths] at once under a display and waits; a dialog gets [exitCode] (0 is OK). */
    private fun open(exitCode: Int, vararg paths: String) {
        System.setProperty("ide.headless", "false")
        TestDialogManager.setTestDialog { dialogs += it; exitCode }
        val editors = FileEditorManager.getInstance(project)
        SwingUtilities.invokeAndWait { for (path in paths) editors.openFile(file(path)) }
        // Only the jobs present at this moment are joined; jobs started afterwards are not waited
        // for.
        runBlocking { project.coroutineScope.coroutineContext.job.children.toList().joinAll() }
        System.clearProperty("ide.headless")
    }

    @Test
    fun `a file of an unlinked Cargo project offers it, attaches it on OK, opens the Cargo tool window`() {
        open(0, "tools/b/src/main.rs")
        assertEquals(listOf("Cargo.toml", "tools/b/Cargo.toml").map { file(it).toNioPath() }, project.cargoProjects.allProjects.map { it.manifest })
        assertTrue(dialogs.size == 1 && ToolWindowManager.getInstance(project).getToolWindow("Cargo")!!.isVisible)
    }

    @Test
    fun `target Cargo toml, projects that can be attached, dialog shown once, also for files opened during the search`() {
        assertEquals(listOf(file("tools/b/Cargo.toml"), file("Cargo.toml"), null),
            listOf("tools/b/src/main.rs", "tools/x.rs", "../x.rs").map { UnlinkedProjectsUtils.findTargetCargoToml(project, file(it)) })
        // Only tools/b qualifies: p is already attached, crates/c is a member of p, target/debug
        // lies under target, and the outer manifest is outside p.
        assertEquals(listOf(true, false, false, false, false),
            listOf("tools/b", "", "crates/c", "target/debug", "..").map { AttachCargoProjectAction.canBeAttached(project, file("$it/Cargo.toml")) })
        open(1, "tools/b/src/main.rs", "tools/b/Cargo.toml")
        // After declining, opening the file again shows no dialog and attaches nothing, which
        // leaves only p.
        open(0, "tools/b/src/main.rs")
        assertEquals(listOf(1, 1), listOf(dialogs.size, project.cargoProjects.allProjects.size))
    }
}
