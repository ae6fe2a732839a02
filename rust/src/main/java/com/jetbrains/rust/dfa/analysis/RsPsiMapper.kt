/*
 * Turns MIR locals, statements and terminators into dataflow variable and object ids whose
 * attributes carry a source location and a readable label. Object ids take sequential numbers from
 * one shared counter. Those backed by a PSI element are stored so getPsiElement can map an
 * attribute back to source. Variable ids are keyed by local index and are never stored.
 */
package com.jetbrains.rust.dfa.analysis

import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.getEndOffset
import com.intellij.refactoring.suggested.getStartOffset
import com.intellij.rml.dfa.api.ir.ast.ObjectID
import com.intellij.rml.dfa.api.ir.ast.VarID
import com.intellij.rml.dfa.atttributes.Attribute
import com.intellij.rml.dfa.atttributes.Location
import org.ixbetec.lang.core.mir.schemas.MirLocal
import org.ixbetec.lang.core.mir.schemas.MirSourceInfo
import org.ixbetec.lang.core.mir.schemas.MirStatement
import org.ixbetec.lang.core.mir.schemas.MirTerminator
import org.ixbetec.lang.core.psi.RsPatBinding
import org.ixbetec.lang.core.psi.RsPatIdent

class RsPsiMapper {
  private var idCounter = 0
  private val elements = mutableMapOf<Attribute, PsiElement>()

  /**
   * Returns the count before incrementing it, so ids run "0", "1", "2" in call order across
   * tracked and untracked objects.
   */
  private fun nextId(): String {
    return idCounter++.toString()
  }

  fun newVarID(local: MirLocal): VarID {
    // Throws if the local has no source reference. A local with index 3 bound as x gets key "_3"
    // and label "_3_x"; other patterns keep "_3".
    val element = local.source.span.reference!!
    val key = "_" + local.index
    val name: String? = when (element) {
      is RsPatIdent -> element.patBinding.name
      is RsPatBinding -> element.name
      else -> null
    }
    val prettyName = if (name != null) "${key}_$name" else key

    return VarID(Attribute(key, getMyLocation(element), prettyName))
  }

  fun newObjectID(stmt: MirStatement): ObjectID = newObjectID(stmt.source, stmt.toString())

  fun newObjectID(t: MirTerminator<*>): ObjectID = newObjectID(t.source, t.toString())

  private fun newObjectID(source: MirSourceInfo, mir: String): ObjectID {
    // Without a PSI reference the id has no location and is never stored, so getPsiElement returns
    // null for it.
    val element = source.adjustedSpan.reference ?: return newUntrackedObjectId()
    return newObjectID(element, mir)
  }

  private fun newObjectID(element: PsiElement, mir: String): ObjectID {
    val location = getMyLocation(element)
    val attributes = Attribute(nextId(), location, "${element.text}, $mir")
    elements[attributes] = element
    return ObjectID(attributes)
  }

  fun newUntrackedObjectId(): ObjectID = ObjectID(Attribute(nextId()))

  fun getPsiElement(o: Attribute): PsiElement? = elements[o]

  private fun getMyLocation(element: PsiElement): Location =
    Location(element.containingFile.viewProvider.virtualFile.path, element.startOffset, element.endOffset, 0, 0, null)
}
