package com.jetbrains.rust.rover.only

import com.intellij.ide.impl.IdeHost
import com.intellij.ide.util.StateFile
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnActionEvent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class ProjectOpenJobsTest {
    @TempDir
    lateinit var tmp: Path
    private lateinit var config: Path
    private val balloonKey = "org.ixbetec.cargo.project.model.impl.CargoExternalSystemProjectAware.subscribe.first.balloon"

    @BeforeEach
    fun setUp() = useConfig("config")

    private fun useConfig(name: String) {
        config = tmp.resolve(name)
        System.setProperty("ide.config.dir", config.toString())
        Notification.shown.clear()
    }

    private fun write(path: Path, text: String = "") = Files.createDirectories(path.parent).let { Files.writeString(path, text) }
    private fun options(name: String) = StateFile(config.toString(), "options/$name")
    private fun idea(dir: Path, name: String) = StateFile(dir.toString(), ".idea/$name")
    private fun open(dir: Path) = IdeHost.openProject(dir)

    @Test
    fun `opening a project turns the terminal promotion off`() {
        write(config.resolve("options/registry.properties"), "terminal.new.ui.show.promotion=true")
        open(tmp.resolve("p"))
        assertEquals("false", options("registry.properties")["terminal.new.ui.show.promotion"])
    }

    @Test
    fun `the database balloon shows once and its action opens the purchase address`() {
        val dir = tmp.resolve("p").also { write(it.resolve(".idea/dataSources.xml")) }
        val project = open(dir)
        val balloon = Notification.shown.single()
        assertEquals("org.ixbetec.database.plugin.suggestion", balloon.groupId)
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out))
        try {
            balloon.actions.single().actionPerformed(AnActionEvent(project), balloon)
        } finally {
            System.setOut(stdout)
        }
        assertEquals("browser: https://plugins.jetbrains.com/purchase-link/PDB?utm_source=ide&utm_medium=link", out.toString().trim())
        open(dir)
        assertEquals(1, Notification.shown.size)
    }

    @Test
    fun `the database balloon needs data sources and no database plug-in`() {
        open(tmp.resolve("p"))
        assertEquals(0, Notification.shown.size)
        write(config.resolve("options/dataSources.xml"))
        useConfig("installed")
        write(config.resolve("options/dataSources.xml"))
        Files.createDirectories(config.resolve("plugins/com.intellij.database"))
        open(tmp.resolve("p"))
        assertEquals(0, Notification.shown.size)
        useConfig("config")
        open(tmp.resolve("p"))
        assertEquals(1, Notification.shown.size)
    }

    @Test
    fun `the default project's selective reload becomes all once when there are recent projects`() {
        write(config.resolve("options/autoImport.properties"), "autoReloadType=SELECTIVE")
        IdeHost.startApplication()
        assertEquals("SELECTIVE", options("autoImport.properties")["autoReloadType"])
        useConfig("recent")
        write(config.resolve("options/recentProjects.txt"), tmp.resolve("old").toString())
        write(config.resolve("options/autoImport.properties"), "autoReloadType=SELECTIVE")
        IdeHost.startApplication()
        assertEquals("ALL", options("autoImport.properties")["autoReloadType"])
        options("autoImport.properties")["autoReloadType"] = "SELECTIVE"
        IdeHost.startApplication()
        assertEquals("SELECTIVE", options("autoImport.properties")["autoReloadType"])
    }

    @Test
    fun `a project's reload setting is reset once on open`() {
        options("autoImport.properties")["autoReloadType"] = "ALL"
        val selective = tmp.resolve("selective").also { write(it.resolve(".idea/autoImport.properties"), "autoReloadType=SELECTIVE") }
        open(selective)
        assertEquals("ALL", idea(selective, "autoImport.properties")["autoReloadType"])
        assertEquals(null, idea(selective, "properties.properties")[balloonKey])
        idea(selective, "autoImport.properties")["autoReloadType"] = "SELECTIVE"
        open(selective)
        assertEquals("SELECTIVE", idea(selective, "autoImport.properties")["autoReloadType"])

        val all = tmp.resolve("all").also { Files.createDirectories(it.resolve(".idea")) }
        open(all)
        assertEquals("", idea(all, "properties.properties")[balloonKey])

        options("autoImport.properties")["autoReloadType"] = "SELECTIVE"
        val new = tmp.resolve("new")
        open(new)
        assertEquals("", idea(new, "properties.properties")[balloonKey])
    }
}
