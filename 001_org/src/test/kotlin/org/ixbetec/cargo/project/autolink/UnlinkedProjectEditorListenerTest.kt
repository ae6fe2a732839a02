package org.ixbetec.cargo.project.autolink

import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import kotlinx.coroutines.*
import org.ixbetec.cargo.project.model.AttachCargoProjectAction
import org.ixbetec.cargo.project.model.cargoProjects
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class UnlinkedProjectEditorListenerTest {
    @TempDir
    lateinit var dir: Path
    private val dialogs = mutableListOf<String>()

    private fun file(path: String) = VirtualFile.forPath(dir.resolve(path))
    private val project by lazy { IdeHost.openProject(dir.resolve("p")) }
    private fun write(path: String, more: String = "") = dir.resolve(path).toFile().apply { parentFile.mkdirs(); writeText("[package]\nname = \"x\"\n$more") }

    /** Opens [path] in the editor; the dialog gets [exitCode] (0 is OK). */
    private fun open(path: String, exitCode: Int) {
        TestDialogManager.setTestDialog { dialogs += it; exitCode }
        FileEditorManager.getInstance(project).openFile(file(path))
        runBlocking { project.coroutineScope.coroutineContext.job.children.toList().joinAll() }
    }

    @BeforeEach
    fun setUp() {
        System.setProperty("ide.config.dir", dir.resolve("config").toString())
        System.setProperty("ide.headless", "false")
        write("p/Cargo.toml", "[workspace]\nmembers = [\"crates/*\"]\n")
        write("p/crates/c/Cargo.toml")
        write("p/tools/b/src/main.rs")
        write("p/tools/b/Cargo.toml")
    }

    @AfterEach
    fun tearDown() {
        TestDialogManager.setTestDialog(null)
        System.clearProperty("ide.headless")
    }

    @Test
    fun `a file of an unlinked Cargo project offers it, attaches it on OK and opens the Cargo tool window`() {
        open("p/tools/b/src/main.rs", 0)
        assertEquals(1, dialogs.size)
        assertEquals(listOf("p/Cargo.toml", "p/tools/b/Cargo.toml").map { dir.resolve(it) }, project.cargoProjects.allProjects.map { it.manifest })
        assertTrue(ToolWindowManager.getInstance(project).getToolWindow("Cargo")!!.isVisible)
    }

    @Test
    fun `target Cargo toml, projects that can be attached, dialog shown once`() {
        write("Cargo.toml")
        write("p/target/debug/Cargo.toml")
        val utils = UnlinkedProjectsUtils
        assertEquals(file("p/tools/b/Cargo.toml"), utils.findTargetCargoToml(project, file("p/tools/b/src/main.rs")))
        assertEquals(file("p/Cargo.toml"), utils.findTargetCargoToml(project, file("p/tools/x.rs")))
        assertNull(utils.findTargetCargoToml(project, file("x.rs")))

        assertEquals(listOf(true, false, false, false, false), listOf("p/tools/b", "p", "p/crates/c", "p/target/debug", ".")
            .map { AttachCargoProjectAction.canBeAttached(project, file("$it/Cargo.toml")) })

        open("p/tools/b/src/main.rs", 1)
        open("p/tools/b/src/main.rs", 0)
        assertEquals(1, dialogs.size)
        assertEquals(1, project.cargoProjects.allProjects.size)
    }
}
