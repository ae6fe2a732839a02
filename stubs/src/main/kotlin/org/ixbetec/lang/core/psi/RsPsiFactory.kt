// Stand-in for the Rust language core's PSI factory: parses text into Rust files and elements.
package org.ixbetec.lang.core.psi

import com.intellij.openapi.project.*
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.*
import com.intellij.psi.*
import com.intellij.psi.util.*
import java.nio.file.*

@Suppress("UNUSED_PARAMETER")
class RsPsiFactory(private val project: Project, eventSystemEnabled: Boolean = false) {
  // The eventSystemEnabled argument is ignored in this stub, and the file is parsed into an RsFile
  // under the temp folder, unlike the real factory, which passes that flag when it creates the
  // file.
  fun createPsiFile(text: String, name: String = "dummy.rs"): RsFile =
    RsFile(project, name, VirtualFile.forPath(Path.of(System.getProperty("java.io.tmpdir"), "ide-memory", name))).also {
      RsParser.parseFile(text, it)
    }

  fun createFile(text: String): RsFile = createPsiFile(text)

  fun tryCreateImplItem(text: String): RsImplItem? = createFile(text).childOfType()

  inline fun <reified T : PsiElement> createFromText(text: String): T? =
    PsiTreeUtil.findChildrenOfType(createFile(text), T::class.java).firstOrNull()

  fun createExpression(text: String): RsExpr = createFromText<RsExpr>("fn f() { $text; }") ?: error("Not an expression: $text")

  companion object {
    private val PSI_FILE = Key.create<RsFile>("RsFile")

    fun findFile(project: Project, file: VirtualFile): RsFile =
      file.getUserData(PSI_FILE)?.takeIf { it.project == project }
        ?: RsFile(project, file.name, file).also {
          RsParser.parseFile(file.readText(), it)
          file.putUserData(PSI_FILE, it)
        }
  }
}
