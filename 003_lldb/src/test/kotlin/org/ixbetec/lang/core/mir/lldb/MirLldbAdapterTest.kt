package org.ixbetec.lang.core.mir.lldb

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.util.descendants
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.*
import org.ixbetec.lang.core.mir.lldb.MirLldbException.Reason
import org.ixbetec.lang.core.mir.lldb.MirLldbVerifier.VerificationResult.Decline
import org.ixbetec.lang.core.mir.schemas.*
import org.ixbetec.lang.core.psi.RsElementImpl
import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.RsPsiFactory
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MirLldbAdapterTest {
    private val file = RsPsiFactory(Project(null)).createPsiFile("""
        struct P { x: i64, y: i64 }
        fn add(a: i64, b: i64) -> i64 { a + b }
        fn twice(n: i64) -> i64 { let p = P { x: n, y: 2 }; if p.x > 10 { return 0; } add(p.x, p.y) * 2 }
        fn mid(n: i64) -> i64 { add(n, n) }
        fn top(n: i64) -> i64 { add(n, 1) + mid(n) + add(n, 2) }
        fn spin(n: i64) -> i64 { loop {} }
        fn uses_spin(n: i64) -> i64 { spin(n) }
        fn apply(f: i64, n: i64) -> i64 { f(n) }
    """)

    private fun fn(name: String) = file.descendants().filterIsInstance<RsFunction>().first { it.name == name }
    private fun convert(name: String) = MirLldbAdapter.convertAndInline(fn(name))
    private fun calls(f: MirLldbBridge.Function) = f.body!!.blocks.mapNotNull { (it.terminator as? Terminator.Call)?.function }
    private fun reason(name: String) = assertThrows<MirLldbException> { convert(name) }.reason

    @Test
    fun `converts a function and inlines its callee`() {
        val bridge = convert("twice")
        assertEquals(listOf("crate::twice", "crate::add"), bridge.functions.map { it.name })
        assertEquals(listOf(InputArg("n")), bridge.inputArgs)
        val rvalues = bridge.functions[0].body!!.blocks.flatMap { it.statements }.map { it.rvalue }
        assertEquals(Rvalue.Aggregate.Kind.Adt("crate::P", listOf("x", "y"), 0), (rvalues[0] as Rvalue.Aggregate).kind)
        assertEquals(BinaryOperator.Greater, (rvalues[1] as Rvalue.BinaryExpression).op)
        assertEquals(BinaryOperator.Mult, (rvalues.last() as Rvalue.BinaryExpression).op)
        assertEquals(listOf(1), calls(bridge.functions[0]))
    }

    @Test
    fun `inlines callees in the order first reached, each under one index`() {
        val functions = convert("top").functions
        assertEquals(listOf("crate::top", "crate::add", "crate::mid"), functions.map { it.name })
        assertEquals(listOf(1, 2, 1), calls(functions[0]))
        assertEquals(listOf(1), calls(functions[2]))
    }

    @Test
    fun `a body without MIR falls back to its name, or fails without one, and a call of a non-function fails`() {
        val functions = convert("uses_spin").functions
        assertEquals("crate::spin", functions[1].name)
        assertNull(functions[1].body)
        val nameless = object : RsElementImpl(), RsInferenceContextOwner {}
        assertTrue(assertThrows<MirLldbException> { MirLldbAdapter.convertAndInline(nameless) }.reason is Reason.MirNotBuilt)
        assertEquals(Reason.Transformation(MirLldbException.TransformationReason.Todo), reason("apply"))
    }

    @Test
    fun `a verifier's decline stops the conversion`() {
        val verifier = object : MirLldbVerifier.PostBuildVerifier {
            override fun verify(body: MirBody) = Decline("no debugger here")
        }
        ExtensionPointName.create<MirLldbVerifier>("org.ixbetec.rust.mirLldbVerifier").registerExtension(verifier).use {
            assertEquals(Reason.VerificationDeclined("no debugger here"), reason("add"))
        }
    }

    @Test
    fun `statements that change no value are dropped, uncontrolled ones fail`() {
        val local = MirLocal(0, MirSourceInfo(MirSpan(null)))
        fun mirror(vararg statements: MirStatement) = MirLldbMirrorContext(MirLldbInliner(fn("add")), MirLldbMonomorphisation.empty)
            .mirror(MirBody(listOf(local), listOf(MirBasicBlock(0, statements.toMutableList()).apply { terminator = MirTerminator.Return() }), listOf(), 0))
        val assign = MirStatement.Assign(MirPlace(local), MirRvalue.Use(MirOperand.Copy(MirPlace(local))))
        val kept = mirror(MirStatement.StorageLive(), MirStatement.FakeRead(), assign, MirStatement.PlaceMention(), MirStatement.StorageDead())
        assertEquals(1, kept.blocks.single().statements.size)
        assertThrows<MirLldbException> { mirror(MirStatement.Uncontrolled()) }
        assertThrows<MirLldbException> { mirror(MirStatement.UncontrolledAll()) }
    }
}
