package example

import com.intellij.ide.impl.IdeHost
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.ixbetec.cargo.project.model.cargoProjects
import java.nio.file.Path

/** `edit DIR FILE`: opens DIR, then FILE in the editor; prints the Cargo projects attached once the background work ends. */
fun editCommand(args: List<String>) {
    val dir = Path.of(args[0]).toAbsolutePath().normalize()
    val project = IdeHost.openProject(dir)
    FileEditorManager.getInstance(project).openFile(VirtualFile.forPath(dir.resolve(args[1])))
    runBlocking {
        val job = project.coroutineScope.coroutineContext.job
        while (job.children.any()) job.children.toList().joinAll()
    }
    println("Cargo projects:")
    project.cargoProjects.allProjects.forEach { cargoProject ->
        println("  ${dir.relativize(cargoProject.manifest)} (${cargoProject.packages.joinToString { it.name }})")
    }
}
