/*
 * Tests conversion of Rust functions to the debugger bridge form, using one parsed source with a
 * struct, a callee, a branching caller, a function calling two others and an endless loop. Helpers
 * convert a function by name, catch a MirLldbException's reason, and convert add while a
 * post-build verifier is registered for that call only.
 */
package org.ixbetec.lang.core.mir.lldb

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.util.descendants
import org.ixbetec.lang.core.mir.lldb.MirLldbVerifier.VerificationResult.*
import org.ixbetec.lang.core.mir.schemas.*
import org.ixbetec.lang.core.mir.schemas.MirStatement.*
import org.ixbetec.lang.core.psi.*
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class MirLldbAdapterTest {
    private val file = RsPsiFactory(Project(null)).createPsiFile("""
        struct P { x: i64, y: i64 }
        fn add(a: i64, b: i64) -> i64 { a + b }
        fn twice(n: i64) -> i64 { let p = P { x: n, y: 2 }; if p.x > 10 { return 0; } add(p.x, p.y) * 2 }
        fn top(n: i64) -> i64 { add(n, 1) + twice(n) + add(n, 2) }
        fn spin() { loop {} }
    """)

    private fun convert(name: String) = MirLldbAdapter.convertAndInline(file.descendants().filterIsInstance<RsFunction>().first { it.name == name })
    private fun fails(action: () -> Unit) = assertThrows<MirLldbException>(action).reason
    // use closes the registration handle after converting add, also when conversion throws.
    private fun verified(verdict: (MirBody) -> MirLldbVerifier.VerificationResult) = ExtensionPointName.create<MirLldbVerifier>("org.ixbetec.rust.mirLldbVerifier")
        .registerExtension(object : MirLldbVerifier.PostBuildVerifier { override fun verify(body: MirBody) = verdict(body) }).use { convert("add") }

    @Test
    fun `converts a function and inlines its callee`() {
        val text = convert("twice").run { "$inputArgs " + functions.joinToString(" | ") { "${it.name} ${it.body}" } }
        // The regex fixes the order: twice's body with the P aggregate, a Greater comparison, a
        // SwitchInt, a call to function 1 and a Mult, then add as the second function with a Plus.
        assertTrue(Regex("\\[InputArg\\(name=n\\)] crate::twice .*Adt\\(name=crate::P, fieldNames=\\[x, y].*op=Greater.*SwitchInt.*function=1.*op=Mult.* \\| crate::add .*op=Plus.*").matches(text), text)
    }

    @Test
    fun `callees are inlined in the order first reached, one index each`() {
        // top calls add, twice, add: add gets index 1 on first reach and keeps it, twice gets 2,
        // twice's own call to add reuses 1, and add's body has no calls.
        assertEquals(listOf("crate::top" to listOf(1, 2, 1), "crate::add" to listOf(), "crate::twice" to listOf(1)),
            convert("top").functions.map { f -> f.name to f.body!!.blocks.mapNotNull { (it.terminator as? MirLldbBridge.Terminator.Call)?.function } })
    }

    @Test
    fun `a body without MIR falls back to its name, else fails`() {
        // spin falls back to a single function with a name and null body, while an RsFunction()
        // with neither MIR nor a usable name fails with MirNotBuilt.
        assertEquals(listOf("crate::spin" to null), convert("spin").functions.map { it.name to it.body })
        assertTrue(fails { MirLldbAdapter.convertAndInline(RsFunction()) } is MirLldbException.Reason.MirNotBuilt)
    }

    @Test
    fun `a verifier may decline, statements changing no value are dropped, checked ops add the overflow flag`() {
        assertEquals(MirLldbException.Reason.VerificationDeclined("no"), fails { verified { Decline("no") } })
        // Appends the statements to add's first block through the verifier and returns that
        // block's statement count after conversion.
        fun with(vararg s: MirStatement) = verified { it.basicBlocks[0].statements += s; Accept }.functions[0].body!!.blocks[0].statements.size
        // The count of 1 is the block's own statement, so all four appended kinds are dropped.
        assertEquals(1, with(StorageLive(), FakeRead(), PlaceMention(), StorageDead()))
        // Each uncontrolled kind on its own must make conversion throw.
        for (s in listOf(Uncontrolled(), UncontrolledAll())) fails { with(s) }
        // Every statement of add's first block is cast to an Assign of a BinaryOpUse and rebuilt
        // in the checked form.
        val checked = verified { it.basicBlocks[0].statements.replaceAll { (it as Assign).run { Assign(place, (rvalue as MirRvalue.BinaryOpUse).run { MirRvalue.CheckedBinaryOpUse(op, left, right) }) } }; Accept }
        assertTrue("withOverflowFlag=true" in "${checked.functions[0].body}")
    }
}
