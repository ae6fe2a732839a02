// Stand-in for the Cargo project model: projects read from Cargo.toml and Cargo.lock with tomlj; the
// opened folder's root Cargo.toml is attached on open, the attached ones kept in `.idea/cargo-projects.txt`.
package org.ixbetec.cargo.project.model

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import org.ixbetec.cargo.project.workspace.PackageOrigin
import org.tomlj.Toml
import org.tomlj.TomlTable
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

val Project.cargoProjects: CargoProjectsService get() = service()

class CargoProjectsService(project: Project) {
    private val stored = project.basePath?.let { Path.of(it, ".idea", "cargo-projects.txt") }
    private val projects = CopyOnWriteArrayList<CargoProject>()
    val allProjects: List<CargoProject> get() = projects
    var initialized: Boolean = false
        private set

    init {
        val kept = stored?.takeIf { Files.exists(it) }?.let { Files.readAllLines(it) }.orEmpty()
        (kept + listOfNotNull(project.basePath?.let { "$it/Cargo.toml" })).forEach { attachCargoProject(Path.of(it)) }
        initialized = true
    }

    @Synchronized
    fun attachCargoProject(manifest: Path): Boolean {
        val path = manifest.toAbsolutePath().normalize()
        if (!Files.isRegularFile(path) || projects.any { it.manifest == path }) return false
        projects += CargoProject(path)
        stored?.let { Files.createDirectories(it.parent); Files.write(it, projects.map { p -> "${p.manifest}" }) }
        return true
    }
}

class CargoProject(val manifest: Path) {
    /** The root package and the `[workspace] members`. */
    val packages: List<CargoPackage> by lazy { readWorkspace(manifest) }

    /** From `rustc --version` in the project folder; rustc is the system property `rust.rustc` (the toolchain setting), else on PATH. */
    val rustcInfo: RustcInfo? by lazy {
        runCatching {
            val process = ProcessBuilder(System.getProperty("rust.rustc") ?: "rustc", "--version")
                .directory(manifest.parent.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val output = process.inputStream.bufferedReader().readText()
            RustcInfo(Regex("""\d+\.\d+\.\d+""").find(output)?.let { RustcVersion(SemVer(it.value)) }).takeIf { process.waitFor() == 0 }
        }.getOrNull()
    }
}

class RustcInfo(val version: RustcVersion?)
class RustcVersion(val semver: SemVer?)
class SemVer(val parsedVersion: String)

/** [dependencies]: the `[dependencies]` names, at the versions Cargo.lock resolves. */
class CargoPackage(val name: String, val version: String, val origin: PackageOrigin, val manifest: Path?, val dependencies: List<Pair<String, String>>)

class CargoTarget(val pkg: CargoPackage)

private fun readWorkspace(manifest: Path): List<CargoPackage> {
    val root = manifest.parent
    val members = Toml.parse(manifest).getArray("workspace.members")?.toList().orEmpty().flatMap { member ->
        val path = root.resolve(member as String)
        if (path.endsWith("*")) Files.list(path.parent).use { it.sorted().toList() } else listOf(path)
    }
    val lockFile = root.resolve("Cargo.lock")
    val lock = if (Files.exists(lockFile)) Toml.parse(lockFile).getArray("package")!!.toList().map { it as TomlTable } else emptyList()
    return (listOf(manifest) + members.map { it.resolve("Cargo.toml") }).filter { Files.isRegularFile(it) }.mapNotNull { file ->
        val toml = Toml.parse(file)
        val name = toml.getString("package.name") ?: return@mapNotNull null
        val version = toml.get("package.version") as? String ?: "0.0.0"
        val locked = lock.find { it.getString("name") == name && it.getString("version") == version }
        val dependencies = toml.getTable("dependencies")?.keySet().orEmpty().mapNotNull { dependency ->
            // The only locked version of the name, else the one the package's lock entry gives ("name version").
            val resolved = lock.filter { it.getString("name") == dependency }.map { it.getString("version")!! }.singleOrNull()
                ?: locked?.getArray("dependencies")?.toList().orEmpty().map { (it as String).split(' ') }
                    .firstOrNull { it.size > 1 && it[0] == dependency }?.get(1)
            resolved?.let { dependency to it }
        }
        CargoPackage(name, version, PackageOrigin.WORKSPACE, file.normalize(), dependencies)
    }
}
