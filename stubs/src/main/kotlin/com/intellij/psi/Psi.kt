// Stand-in for the IDE's PSI: a full-fidelity syntax tree whose leaves are the file's tokens (whitespace and comments included); an element's text is the text of its leaves.
package com.intellij.psi

import com.intellij.openapi.project.*
import com.intellij.openapi.util.*
import com.intellij.openapi.vfs.*
import com.intellij.psi.search.*

open class IElementType(val debugName: String) {
  override fun toString(): String = debugName
}

class TokenSet private constructor(private val types: Set<IElementType>) {
  operator fun contains(type: IElementType?): Boolean = type in types

  companion object {
    fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}

interface ASTNode {
  val elementType: IElementType
  val text: String
  val psi: PsiElement
}

interface PsiReference {
  val element: PsiElement
  fun resolve(): PsiElement?
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

interface PsiElement : UserDataHolder, ASTNode {
  val parent: PsiElement?
  val childList: MutableList<PsiElement>
  fun setParent(parent: PsiElement?)

  override val psi: PsiElement get() = this
  val node: ASTNode get() = this
  val context: PsiElement? get() = parent
  val children: Array<PsiElement> get() = childList.toTypedArray()
  val firstChild: PsiElement? get() = childList.firstOrNull()
  val lastChild: PsiElement? get() = childList.lastOrNull()
  val prevSibling: PsiElement? get() = parent?.childList?.let { it.getOrNull(it.indexOf(this) - 1) }

  override val text: String get() = childList.joinToString("") { it.text }
  val textLength: Int get() = text.length
  val startOffset: Int get() = parent?.let { p -> p.startOffset + p.childList.takeWhile { it !== this }.sumOf { it.textLength } } ?: 0
  val endOffset: Int get() = startOffset + textLength
  val textRange: TextRange get() = TextRange(startOffset, endOffset)

  val containingFile: PsiFile get() = generateSequence(this) { it.parent }.last() as PsiFile
  val project: Project get() = containingFile.project
  val manager: PsiManager get() = PsiManager.getInstance(project)
  val isValid: Boolean get() = generateSequence(this) { it.parent }.last() is PsiFile
  val reference: PsiReference? get() = null
  val useScope: SearchScope get() = LocalSearchScope(null)

  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  /**
   * Takes an offset in the file, where the IDE's findElementAt counts from this element's start;
   * the two agree only for a file or an element starting at 0.
   */
  fun findElementAt(offset: Int): PsiElement? {
    if (offset < startOffset || offset >= endOffset) return null
    var element: PsiElement = this
    var start = startOffset
    while (element.childList.isNotEmpty()) {
      var next: PsiElement? = null
      for (child in element.childList) {
        val length = child.textLength
        if (offset < start + length) { next = child; break }
        start += length
      }
      element = next ?: return element
    }
    return element
  }

  fun addChild(child: PsiElement, index: Int = childList.size): PsiElement {
    child.parent?.childList?.remove(child)
    child.setParent(this)
    childList.add(index, child)
    return child
  }

  /**
   * Detaches the node without a write action or document update, unlike the IDE's delete.
   */
  fun delete() {
    parent?.childList?.remove(this)
    setParent(null)
  }

  /**
   * Inserts newElement itself, where the IDE may insert a copy and return that.
   */
  fun replace(newElement: PsiElement): PsiElement {
    val p = parent ?: return newElement
    val index = p.childList.indexOf(this)
    delete()
    return p.addChild(newElement, index)
  }
}

abstract class PsiElementBase(override val elementType: IElementType) : UserDataHolderBase(), PsiElement {
  final override var parent: PsiElement? = null
    private set
  final override val childList: MutableList<PsiElement> = mutableListOf()

  final override fun setParent(parent: PsiElement?) {
    this.parent = parent
  }

  override fun toString(): String = "${javaClass.simpleName}($elementType)"
}

open class LeafPsiElement(type: IElementType, override val text: String) : PsiElementBase(type)

class PsiWhiteSpace(text: String) : LeafPsiElement(WHITE_SPACE, text) {
  companion object {
    val WHITE_SPACE = IElementType("WHITE_SPACE")
  }
}

class PsiComment(type: IElementType, text: String) : LeafPsiElement(type, text)

class PsiErrorElement(val errorDescription: String) : PsiElementBase(ERROR_ELEMENT) {
  companion object {
    val ERROR_ELEMENT = IElementType("ERROR_ELEMENT")
  }
}

open class CompositePsiElement(type: IElementType) : PsiElementBase(type)

class FileViewProvider(val virtualFile: VirtualFile)

abstract class PsiFile(type: IElementType, override val project: Project, val name: String) : CompositePsiElement(type) {
  override val containingFile: PsiFile get() = this
  abstract val viewProvider: FileViewProvider
  val virtualFile: VirtualFile get() = viewProvider.virtualFile
}

abstract class PsiFileImpl(type: IElementType, project: Project, name: String) : PsiFile(type, project, name) {
  var originalFile: PsiFile = this
}

class PsiManager(val project: Project) {
  fun isInProject(element: PsiElement): Boolean {
    val base = project.basePath ?: return true
    val path = element.containingFile.virtualFile.toNioPath()
    return path.startsWith(java.nio.file.Path.of(base).toAbsolutePath()) || !path.toFile().exists()
  }

  companion object {
    private val KEY = Key.create<PsiManager>("PsiManager")
    fun getInstance(project: Project): PsiManager =
      project.getUserData(KEY) ?: PsiManager(project).also { project.putUserData(KEY, it) }
  }
}

interface SmartPsiElementPointer<E : PsiElement> {
  val element: E?
}

/**
 * Holds the element itself, so it turns null once detached and never finds a reparsed equal,
 * unlike the IDE's smart pointers.
 */
fun <E : PsiElement> E.createSmartPointer(): SmartPsiElementPointer<E> {
  val target = this
  return object : SmartPsiElementPointer<E> {
    override val element: E? get() = target.takeIf { it.isValid }
  }
}
