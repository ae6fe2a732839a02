// Stand-in for the Cargo model, read with tomlj; the root Cargo.toml attached on open.
package org.ixbetec.cargo.project.model

import com.intellij.openapi.components.*
import com.intellij.openapi.project.*
import org.ixbetec.cargo.project.workspace.*
import org.tomlj.*
import java.nio.file.*
import java.util.concurrent.*

val Project.cargoProjects: CargoProjectsService get() = service()

class CargoProjectsService(project: Project) {
  private val stored = Path.of(project.basePath!!, ".idea", "cargo-projects.txt")
  val allProjects = CopyOnWriteArrayList<CargoProject>()
  var initialized = false
    private set

  init {
    (if (Files.exists(stored)) Files.readAllLines(stored) else listOf()).plus("${project.basePath}/Cargo.toml").forEach { attachCargoProject(Path.of(it)) }
    initialized = true
  }

  fun attachCargoProject(manifest: Path): Boolean {
    val path = manifest.toAbsolutePath().normalize()
    if (!Files.isRegularFile(path) || !allProjects.addIfAbsent(CargoProject(path))) return false
    Files.write(stored, allProjects.map { "${it.manifest}" })
    return true
  }
}

data class CargoProject(val manifest: Path) {
  val packages by lazy { readWorkspace(manifest) }

  val rustcInfo by lazy {
    runCatching {
      val process = ProcessBuilder(System.getProperty("rust.rustc") ?: "rustc", "--version").directory(manifest.parent.toFile()).start()
      val version = Regex("""\d+\.\d+\.\d+""").find(process.inputStream.reader().readText())?.value
      version?.takeIf { process.waitFor() == 0 }?.let { RustcInfo(RustcVersion(SemVer(it))) }
    }.getOrNull()
  }
}

class RustcInfo(val version: RustcVersion?)
class RustcVersion(val semver: SemVer?)
class SemVer(val parsedVersion: String)

class CargoPackage(val name: String, val version: String, val origin: PackageOrigin, val manifest: Path?, val dependencies: List<Pair<String, String>>)

class CargoTarget(val pkg: CargoPackage)

private fun readWorkspace(manifest: Path): List<CargoPackage> {
  val root = manifest.parent
  val members = Toml.parse(manifest).getArray("workspace.members")?.toList().orEmpty().flatMap {
    val path = root.resolve(it as String)
    // Only a last path part that is exactly `*` is expanded here, to every entry of its folder;
    // Cargo's other glob forms in `workspace.members` are taken as plain paths.
    if (path.endsWith("*")) Files.list(path.parent).use { s -> s.sorted().toList() } else listOf(path)
  }
  val lockFile = root.resolve("Cargo.lock")
  val lock = if (Files.exists(lockFile)) Toml.parse(lockFile).getArray("package")!!.toList().map { it as TomlTable } else listOf()
  return (listOf(manifest) + members.map { it.resolve("Cargo.toml") }).filter { Files.isRegularFile(it) }.mapNotNull { file ->
    val toml = Toml.parse(file)
    val name = toml.getString("package.name") ?: return@mapNotNull null
    // A version inherited with `version.workspace = true` is a table, not a string, so it also
    // becomes 0.0.0 here, where Cargo would take the workspace's version.
    val version = toml.get("package.version") as? String ?: "0.0.0"
    val entry = lock.find { it.getString("name") == name && it.getString("version") == version }
    val dependencies = toml.getTable("dependencies")?.keySet().orEmpty().mapNotNull { dependency ->
      (lock.filter { it.getString("name") == dependency }.map { it.getString("version")!! }.singleOrNull()
        ?: entry?.getArray("dependencies")?.toList()?.map { "$it" }?.find { it.startsWith("$dependency ") }?.split(' ')?.get(1))
        ?.let { dependency to it }
    }
    CargoPackage(name, version, PackageOrigin.WORKSPACE, file.normalize(), dependencies)
  }
}
