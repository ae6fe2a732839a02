/*
 * Opens a project and one of its files in the editor, waits for the project's coroutines to
 * finish, then lists each Cargo project by manifest path relative to the directory, with its
 * package names.
 */
package example

import com.intellij.ide.impl.*
import com.intellij.openapi.fileEditor.*
import com.intellij.openapi.vfs.*
import kotlinx.coroutines.*
import org.ixbetec.cargo.project.model.*
import java.nio.file.*

fun editCommand(args: List<String>) {
  val dir = Path.of(args[0]).toAbsolutePath().normalize()
  val project = IdeHost.openProject(dir)
  FileEditorManager.getInstance(project).openFile(VirtualFile.forPath(dir.resolve(args[1])))
  val work = project.coroutineScope.coroutineContext.job
  // Joined jobs may start new children, so the loop repeats until the project job has none left.
  runBlocking { while (work.children.any()) work.children.toList().joinAll() }
  println("Cargo projects:")
  project.cargoProjects.allProjects.forEach { println("  ${dir.relativize(it.manifest)} (${it.packages.joinToString { p -> p.name }})") }
}
