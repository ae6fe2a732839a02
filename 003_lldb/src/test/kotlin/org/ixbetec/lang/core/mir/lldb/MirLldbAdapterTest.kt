package org.ixbetec.lang.core.mir.lldb

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.util.descendants
import org.ixbetec.lang.core.mir.lldb.MirLldbVerifier.VerificationResult.*
import org.ixbetec.lang.core.mir.schemas.*
import org.ixbetec.lang.core.mir.schemas.MirStatement.*
import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class MirLldbAdapterTest {
    private val file = RsPsiFactory(Project(null)).createPsiFile("""
        struct P { x: i64, y: i64 }
        fn add(a: i64, b: i64) -> i64 { a + b }
        fn twice(n: i64) -> i64 { let p = P { x: n, y: 2 }; if p.x > 10 { return 0; } add(p.x, p.y) * 2 }
        fn top(n: i64) -> i64 { add(n, 1) + twice(n) + add(n, 2) }
        fn spin(n: i64) -> i64 { loop {} }
        fn apply(f: i64, n: i64) -> i64 { f(n) }
    """)

    private fun convert(name: String) = MirLldbAdapter.convertAndInline(file.descendants().filterIsInstance<RsFunction>().first { it.name == name })
    private fun fails(action: () -> Unit) = assertThrows<MirLldbException>(action)
    /** Converts `add` under a post-build verifier giving [verdict]. */
    private fun verified(verdict: (MirBody) -> MirLldbVerifier.VerificationResult) = ExtensionPointName.create<MirLldbVerifier>("org.ixbetec.rust.mirLldbVerifier")
        .registerExtension(object : MirLldbVerifier.PostBuildVerifier { override fun verify(body: MirBody) = verdict(body) }).use { convert("add") }

    @Test
    fun `converts a function and inlines its callee`() {
        val bridge = convert("twice")
        assertEquals(listOf(MirLldbBridge.InputArg("n")), bridge.inputArgs)
        val text = bridge.functions.joinToString(" | ") { "${it.name} ${it.body}" }
        assertTrue(Regex("crate::twice .*Adt\\(name=crate::P, fieldNames=\\[x, y].*op=Greater.*SwitchInt.*function=1.*op=Mult[^|]* \\| crate::add .*op=Plus.*").matches(text), text)
    }

    @Test
    fun `callees are inlined in the order first reached, one index each`() {
        val functions = convert("top").functions
        assertEquals(listOf("crate::top", "crate::add", "crate::twice"), functions.map { it.name })
        assertEquals(listOf(listOf(1, 2, 1), listOf(), listOf(1)), functions.map { f -> f.body!!.blocks.mapNotNull { (it.terminator as? MirLldbBridge.Terminator.Call)?.function } })
    }

    @Test
    fun `a body without MIR falls back to its name, else fails, as a closure call does`() {
        assertEquals(listOf("crate::spin" to null), convert("spin").functions.map { it.name to it.body })
        assertTrue(fails { MirLldbAdapter.convertAndInline(object : RsElementImpl(), RsInferenceContextOwner {}) }.reason is MirLldbException.Reason.MirNotBuilt)
        assertTrue(fails { convert("apply") }.friendlyText.startsWith("Transformation failed: Functionality is not implemented\n"))
    }

    @Test
    fun `a verifier can decline, and statements that change no value are dropped`() {
        assertEquals(MirLldbException.Reason.VerificationDeclined("no"), fails { verified { Decline("no") } }.reason)
        fun with(vararg s: MirStatement) = verified { it.basicBlocks[0].statements += s; Accept }.functions[0].body!!.blocks[0].statements.size
        assertEquals(1, with(StorageLive(), FakeRead(), PlaceMention(), StorageDead()))
        for (s in listOf(Uncontrolled(), UncontrolledAll())) fails { with(s) }
    }
}
