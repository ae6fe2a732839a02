/*
 * Checks the chat context providers for Rust. Each test opens a Cargo project whose rustc is a
 * shell script printing the rustc-version file of its working folder, then lists what every
 * applicable registered provider collects, cut before " if".
 */
package org.ixbetec.llm.context

import com.intellij.ide.impl.IdeHost
import com.intellij.ml.llm.core.chat.context.ChatContextProvider
import com.intellij.ml.llm.core.chat.session.ChatCreationContext
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class RustChatContextProvidersTest {
    @TempDir
    lateinit var dir: Path

    private fun write(path: String, text: String) = dir.resolve(path).toFile().apply { parentFile.mkdirs(); writeText(text) }

    /** A Cargo project whose rustc (picked by folder, as rustup does) reports [rustc]. */
    private fun cargoProject(path: String, rustc: String?, dependencies: String = ""): Project {
        System.setProperty("ide.config.dir", "$dir/config")
        // The rust.rustc property sends every project to this one script, so the reported version
        // depends only on the folder rustc runs in.
        System.setProperty("rust.rustc", write("rustc", "#!/bin/sh\nexec cat rustc-version\n").apply { setExecutable(true) }.path)
        write("$path/Cargo.toml", "[package]\nname = \"app\"\nversion = \"0.1.0\"\n[dependencies]\n$dependencies")
        rustc?.let { write("$path/rustc-version", "rustc $it") }
        return IdeHost.openProject(dir.resolve(path))
    }

    /** What the registered providers that apply collect, up to " if". */
    private fun chat(project: Project) = runBlocking {
        IdeHost.extensions<ChatContextProvider>("com.intellij.llm.chatContextProvider").filter { it.isApplicable(project, ChatCreationContext()) }
            .flatMap { it.collect(project, ChatCreationContext()) }.map { it.text.substringBefore(" if") }
    }

    @Test
    fun `prefers the Rust version rustc reports and names the popular crates at their locked versions`() {
        // Pairs the words into three [[package]] entries: serde 1.0.190, tokio 1.32.0 and mylib
        // 0.1.0.
        write("p/Cargo.lock", "serde 1.0.190 tokio 1.32.0 mylib 0.1.0".split(' ').chunked(2)
            .joinToString("") { (name, version) -> "[[package]]\nname = \"$name\"\nversion = \"$version\"\n" })
        val project = cargoProject("p", "1.75.0", "serde = \"1\"\ntokio = \"1\"\nmylib = { path = \"mylib\" }\n")
        // The path dependency mylib is not named; serde and tokio appear at their locked versions.
        assertEquals(listOf("Prefer Rust 1.75.0 language", "Installed crates: serde 1.0.190, tokio 1.32.0"), chat(project))
    }

    @Test
    fun `a version only when all rustc agree, no crates without popular ones, nothing without a Cargo project`() {
        val project = cargoProject("p", "1.75.0")
        cargoProject("p/sub", "1.76.0")
        // Project p now holds two Cargo projects, whose rustc reports 1.75.0 and 1.76.0.
        project.cargoProjects.attachCargoProject(dir.resolve("p/sub/Cargo.toml"))
        // Because the versions disagree, no version is given; no crates line appears without
        // popular crates; and folder e, which has no Cargo.toml, gives nothing.
        assertEquals(listOf(listOf("Prefer Rust language"), listOf()), listOf(project, IdeHost.openProject(dir.resolve("e"))).map(::chat))
    }
}
