/*
 * Checks the compiler-fix preview, where each FixApply pairs a range marker in the original text
 * with its replacement, and checks CompilerFixWatchersContainer, which keeps one watcher per fix
 * index.
 */
package org.ixbetec.cargo.runconfig.filters

import com.intellij.openapi.editor.Document
import org.ixbetec.cargo.runconfig.buildtool.FixApply
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class FixPreviewTest {
    private val text = "fn main() {\n    let mut x = 1;\n    println!(\"{}\", x);\n}\n"

    private fun diffs(vararg fixes: Pair<IntRange, String>) = DiffsPanelHelper.getDiffs(text, fixes.map { (range, replacement) ->
        FixApply(Document(text).createRangeMarker(range.first, range.last), replacement)
    }).diffs.map { it.fileText }

    @Test
    fun `each fix range read against the original text, whitespace-only changes hidden`() {
        // The range 20..25 covers "mut x" in the let line and 50..51 covers the x inside println!,
        // both counted on the unchanged text.
        assertEquals(listOf("    let x = 1;\n    println!(\"{}\", x + 1);"), diffs(20..25 to "x", 50..51 to "x + 1"))
        assertEquals(listOf<String>(), diffs(12..16 to "  ", 30..30 to "  "))
    }

    @Test
    fun `a watcher is created once per fix index and kept`() {
        val container = CompilerFixWatchersContainer()
        val watcher = container.createOrGetWatcher(0)
        assertSame(watcher, container.createOrGetWatcher(0))
        assertTrue(!container.fixWasNotCreated(0) && container.fixWasNotCreated(1))
    }
}
