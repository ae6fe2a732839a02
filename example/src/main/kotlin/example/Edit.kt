package example

import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import java.nio.file.Path

/** `edit DIR FILE`: opens FILE in the editor; prints the Cargo projects attached once the background work ends. */
fun editCommand(args: List<String>) {
    val dir = Path.of(args[0]).toAbsolutePath().normalize()
    val project = IdeHost.openProject(dir)
    FileEditorManager.getInstance(project).openFile(VirtualFile.forPath(dir.resolve(args[1])))
    val work = project.coroutineScope.coroutineContext.job
    runBlocking { while (work.children.any()) work.children.toList().joinAll() }
    println("Cargo projects:")
    project.cargoProjects.allProjects.forEach { println("  ${dir.relativize(it.manifest)} (${it.packages.joinToString { p -> p.name }})") }
}
