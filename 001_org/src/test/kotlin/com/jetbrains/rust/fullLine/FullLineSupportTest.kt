package com.jetbrains.rust.fullLine

import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.ml.impl.correctness.autoimport.InspectionBasedImportFixer
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.jetbrains.completion.full.line.language.FullLineStringLiteralSupporter
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class FullLineSupportTest {
    private fun <T> ext(ep: String): T = PluginDescriptor.extensions("com.intellij.fullLine.$ep").single().instance()
    private fun file(text: String) = RsPsiFactory(Project(null)).createPsiFile(text)
    private val strings = ext<FullLineStringLiteralSupporter>("stringLiteralSupporter")

    /** The quote at [at] (from the literal's start) in the first literal of [text]. */
    private fun quote(text: String, at: Int) = file(text).findElementAt(9)!!.let { strings.getQuote(it, it.startOffset + at)?.text }

    @Test
    fun `the registered supporter tells strings, their quote and comments`() {
        val text = "fn f() { \"text\"; // note\n}"
        val f = file(text)
        val inString = f.findElementAt(11)!!
        assertTrue(strings.isStringElement(inString))
        assertEquals("\"", strings.getQuote(inString, 11)?.text)
        assertFalse(strings.isStringElement(f.findElementAt(20)!!))
        assertTrue(strings.isComment(f.findElementAt(20)!!))
    }

    @Test
    fun `no quote at a literal's start, nor at the end of an unpaired one`() {
        assertNull(quote("fn f() { \"ab\"; }", 0))
        assertEquals("\"", quote("fn f() { \"ab\"; }", 4))
        assertNull(quote("fn f() { \"ab", 3))
        assertEquals("'", quote("fn f() { 'a'; }", 1))
        assertNull(quote("fn f() { 12; }", 1))
    }

    @Test
    fun `the registered import fixer adds a use of the only item of that name, once`() {
        val fixer = ext<InspectionBasedImportFixer>("importFixer")
        val f = file("mod shapes { pub struct Circle; }\nfn main() { Circle; Circle; }")
        fixer.fixImports(f)
        assertEquals("use shapes::Circle;\nmod shapes { pub struct Circle; }\nfn main() { Circle; Circle; }", f.text)
        val text = "mod a { pub struct Circle; }\nmod b { pub struct Circle; }\nfn main() { Circle; }"
        assertEquals(text, file(text).also { fixer.fixImports(it) }.text)
    }
}
