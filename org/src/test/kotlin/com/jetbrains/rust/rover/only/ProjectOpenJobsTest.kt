/*
 * Checks the jobs run when the IDE starts or opens a project; each test writes its files under a
 * fresh temporary folder and reads results back through StateFile lookups. setUp must come before
 * open or IdeHost.startApplication, since it sets the config folder those calls use and clears the
 * shared list of shown notifications.
 */
package com.jetbrains.rust.rover.only

import com.intellij.ide.impl.IdeHost
import com.intellij.ide.util.StateFile
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.io.TempDir
import java.io.*
import java.nio.file.Path

class ProjectOpenJobsTest {
    @TempDir
    lateinit var tmp: Path

    /** Writes [files] (path to text); [config] is the config folder. */
    private fun setUp(config: String, vararg files: Pair<String, String>) {
        System.setProperty("ide.config.dir", "$tmp/$config")
        files.forEach { (path, text) -> tmp.resolve(path).toFile().apply { parentFile.mkdirs() }.writeText(text) }
        // Notification.shown outlives each call, so without clearing it the balloons of an earlier
        // open would be counted again.
        Notification.shown.clear()
    }

    private fun state(path: String) = StateFile("$tmp", path)
    private fun open(dir: String) = IdeHost.openProject(tmp.resolve(dir))

    @Test
    fun `opening a project turns the terminal promotion off`() {
        setUp("c", "c/options/registry.properties" to "terminal.new.ui.show.promotion=true")
        open("p")
        assertEquals("false", state("c/options/registry.properties")["terminal.new.ui.show.promotion"])
    }

    @Test
    fun `the database balloon shows once, needs data sources and no database plug-in, and its action buys`() {
        fun balloons(config: String, vararg files: Pair<String, String>) = setUp(config, *files).let { open("p"); Notification.shown.toList() }
        // Config a has no data sources and gets 0 balloons; b has some and gets 1; c also has the
        // database plug-in and gets 0; b again gets 0, because the balloon was already shown once.
        assertEquals(listOf(0, 1, 0, 0), listOf(balloons("a"), balloons("b", "b/options/dataSources.xml" to ""),
            balloons("c", "c/options/dataSources.xml" to "", "c/plugins/com.intellij.database" to ""), balloons("b")).map { it.size })
        val balloon = balloons("d", "p/.idea/dataSources.xml" to "").single { it.groupId == "org.ixbetec.database.plugin.suggestion" }
        // The action reports through BrowserUtil, which prints, so stdout is swapped for a buffer
        // and restored before the assertion.
        val stdout = System.out
        val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it)) }
        balloon.actions.single().actionPerformed(AnActionEvent(null), balloon)
        System.setOut(stdout)
        assertEquals("browser: https://plugins.jetbrains.com/purchase-link/PDB?utm_source=ide&utm_medium=link", "$out".trim())
    }

    @Test
    fun `the default project's selective reload becomes all once, given recent projects`() {
        fun start(config: String, vararg files: Pair<String, String>) = setUp(config, "$config/options/autoImport.properties" to "autoReloadType=SELECTIVE", *files)
            .let { IdeHost.startApplication(); state("$config/options/autoImport.properties")["autoReloadType"] }
        // Config a has no recent projects, so it stays SELECTIVE; b with one recent project
        // becomes ALL; b again, after SELECTIVE is rewritten, keeps it, so the switch is made once
        // per config.
        assertEquals(listOf("SELECTIVE", "ALL", "SELECTIVE"), listOf(start("a"), start("b", "b/options/recentProjects.txt" to "$tmp/p"), start("b")))
    }

    @Test
    fun `a project's reload setting is reset once on open`() {
        val selective = state("s/.idea/autoImport.properties")
        // The application setting is ALL and s holds SELECTIVE; all has a .idea folder, so it does
        // not open as a new project.
        setUp("c", "c/options/autoImport.properties" to "autoReloadType=ALL", "s/.idea/autoImport.properties" to "autoReloadType=SELECTIVE", "all/.idea/x" to "")
        open("s")
        open("all")
        assertEquals("ALL", selective["autoReloadType"])
        selective["autoReloadType"] = "SELECTIVE"
        open("s")
        state("c/options/autoImport.properties")["autoReloadType"] = "SELECTIVE"
        open("new")
        val balloonKey = "org.ixbetec.cargo.project.model.impl.CargoExternalSystemProjectAware.subscribe.first.balloon"
        // Project s kept SELECTIVE, all got no balloon key, and s and new have the key stored with
        // an empty value.
        assertEquals(listOf("SELECTIVE", null, "", ""), listOf(selective["autoReloadType"]) + listOf("s", "all", "new").map { state("$it/.idea/properties.properties")[balloonKey] })
    }
}
