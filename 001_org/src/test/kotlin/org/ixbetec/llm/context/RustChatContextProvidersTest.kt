package org.ixbetec.llm.context

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.llm.core.chat.context.ChatContextProvider
import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.*
import org.ixbetec.cargo.project.model.cargoProjects
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RustChatContextProvidersTest {
    @TempDir
    lateinit var dir: Path

    private fun write(path: String, text: String) = dir.resolve(path).toFile().apply { parentFile.mkdirs(); writeText(text) }

    @BeforeEach
    fun setUp() {
        // This rustc reports the version written in the folder it runs in, as rustup picks a folder's toolchain.
        System.setProperty("rust.rustc", write("rustc", "#!/bin/sh\nexec cat rustc-version\n").apply { setExecutable(true) }.path)
    }

    @AfterEach
    fun tearDown() {
        System.clearProperty("rust.rustc")
    }

    private fun cargoProject(path: String, rustc: String?, dependencies: String = ""): Project {
        write("$path/Cargo.toml", "[package]\nname = \"app\"\nversion = \"0.1.0\"\n[dependencies]\n$dependencies")
        rustc?.let { write("$path/rustc-version", "rustc $it") }
        return IdeHost.openProject(dir.resolve(path))
    }

    /** Null when the registered provider [T] does not apply. */
    private inline fun <reified T : ChatContextProvider> collect(project: Project): List<String>? = runBlocking {
        val provider = IdeHost.extensions<ChatContextProvider>("com.intellij.llm.chatContextProvider").filterIsInstance<T>().single()
        if (provider.isApplicable(project, ChatCreationContext())) provider.collect(project, ChatCreationContext()).map { it.text } else null
    }

    private fun language(project: Project) = collect<RustPreferableLanguageChatContextPartProvider>(project)?.single()?.substringBefore(" if")
    private fun crates(project: Project) = collect<RustProjectTechnologiesChatContextProvider>(project)

    @Test
    fun `prefers the Rust version rustc reports`() {
        assertEquals("Prefer Rust 1.75.0 language", language(cargoProject("p", "1.75.0")))
    }

    @Test
    fun `names the popular crates at their locked versions`() {
        val project = cargoProject("p", null, "serde = \"1\"\ntokio = \"1\"\nmylib = { path = \"mylib\" }\n")
        write("p/Cargo.lock", "serde 1.0.190 tokio 1.32.0 mylib 0.1.0 app 0.1.0".split(' ').chunked(2)
            .joinToString("") { (name, version) -> "[[package]]\nname = \"$name\"\nversion = \"$version\"\n" })
        assertEquals(listOf("Installed crates: serde 1.0.190, tokio 1.32.0"), crates(project))
    }

    @Test
    fun `a version only when every rustc reports the same one`() {
        val project = cargoProject("p", "1.75.0")
        cargoProject("p/sub", "1.76.0")
        project.cargoProjects.attachCargoProject(dir.resolve("p/sub/Cargo.toml"))
        assertEquals("Prefer Rust language", language(project))
        assertEquals("Prefer Rust language", language(cargoProject("q", null)))
    }

    @Test
    fun `nothing without a Cargo project or a popular dependency`() {
        val empty = IdeHost.openProject(dir)
        assertEquals(null, language(empty))
        assertEquals(emptyList<String>(), crates(empty))
        assertEquals(emptyList<String>(), crates(cargoProject("p", null, "mylib = { path = \"mylib\" }\n")))
    }
}
