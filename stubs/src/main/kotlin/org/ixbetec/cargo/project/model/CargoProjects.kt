// Stand-in for the Cargo project model: projects read from Cargo.toml and Cargo.lock with tomlj; the
// opened folder's root Cargo.toml is attached on open, and the attached ones are kept in the project's
// `.idea/cargo-projects.txt`.
package org.ixbetec.cargo.project.model

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.ixbetec.cargo.project.workspace.PackageOrigin
import org.tomlj.Toml
import org.tomlj.TomlTable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

val Project.cargoProjects: CargoProjectsService get() = service()

class CargoProjectsService(project: Project) {
    private val stored = project.basePath?.let { Path.of(it, ".idea", "cargo-projects.txt") }
    private val projects = CopyOnWriteArrayList<CargoProject>()
    val allProjects: Collection<CargoProject> get() = projects

    @Volatile
    var initialized: Boolean = false
        private set

    init {
        val kept = stored?.takeIf { Files.exists(it) }?.let { Files.readAllLines(it) }.orEmpty().map { Path.of(it) }
        (kept + listOfNotNull(project.basePath?.let { Path.of(it, "Cargo.toml") })).forEach { attachCargoProject(it) }
        initialized = true
    }

    /** Attaches the Cargo project of [manifest]; false when the file is missing or already attached. */
    @Synchronized
    fun attachCargoProject(manifest: Path): Boolean {
        val path = manifest.toAbsolutePath().normalize()
        if (!Files.isRegularFile(path) || projects.any { it.manifest == path }) return false
        projects += CargoProject(path)
        stored?.let {
            Files.createDirectories(it.parent)
            Files.write(it, projects.map { p -> p.manifest.toString() })
        }
        return true
    }
}

class CargoProject(val manifest: Path) {
    /** The workspace packages: the root package and the `[workspace] members`. */
    val packages: List<CargoPackage> by lazy { readWorkspace(manifest) }

    /** From `rustc --version` run in the project folder (the toolchain's rustc: system property `rust.rustc`, else PATH). */
    val rustcInfo: RustcInfo? by lazy {
        try {
            val process = ProcessBuilder(System.getProperty("rust.rustc") ?: "rustc", "--version")
                .directory(manifest.parent.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) null
            else RustcInfo(Regex("""\d+\.\d+\.\d+""").find(output)?.let { RustcVersion(SemVer(it.value)) })
        } catch (e: IOException) {
            null
        }
    }

    override fun toString(): String = manifest.toString()
}

class RustcInfo(val version: RustcVersion?)
class RustcVersion(val semver: SemVer?)
class SemVer(val parsedVersion: String)

/** A package; [dependencies] are the `[dependencies]` names with the versions Cargo.lock resolves. */
class CargoPackage(
    val name: String,
    val version: String,
    val origin: PackageOrigin,
    val manifest: Path? = null,
    val dependencies: List<Pair<String, String>> = emptyList(),
)

class CargoTarget(val pkg: CargoPackage)

private fun readWorkspace(manifest: Path): List<CargoPackage> {
    val root = manifest.parent
    val members = Toml.parse(manifest).getArray("workspace.members")?.toList().orEmpty().flatMap { member ->
        val path = root.resolve(member as String)
        if (path.fileName.toString() != "*") listOf(path)
        else Files.list(path.parent).use { dirs -> dirs.sorted().toList() }
    }
    val lockFile = root.resolve("Cargo.lock")
    val lock = if (!Files.exists(lockFile)) emptyList()
    else Toml.parse(lockFile).getArray("package")?.toList().orEmpty().filterIsInstance<TomlTable>()
    return (listOf(manifest) + members.map { it.resolve("Cargo.toml") }).filter { Files.isRegularFile(it) }.mapNotNull { file ->
        val toml = Toml.parse(file)
        val name = toml.getString("package.name") ?: return@mapNotNull null
        val version = toml.get("package.version") as? String ?: "0.0.0"
        val entry = lock.find { it.getString("name") == name && it.getString("version") == version }
        val dependencies = toml.getTable("dependencies")?.keySet().orEmpty().mapNotNull { dependency ->
            // One locked version of a name, else the one the package's lock entry names ("name version").
            val resolved = lock.filter { it.getString("name") == dependency }.map { it.getString("version")!! }.singleOrNull()
                ?: entry?.getArray("dependencies")?.toList().orEmpty().map { (it as String).split(' ') }
                    .firstOrNull { it.size > 1 && it[0] == dependency }?.get(1)
            resolved?.let { dependency to it }
        }
        CargoPackage(name, version, PackageOrigin.WORKSPACE, file.normalize(), dependencies)
    }
}
