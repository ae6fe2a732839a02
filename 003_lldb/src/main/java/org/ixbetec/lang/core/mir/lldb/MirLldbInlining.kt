package org.ixbetec.lang.core.mir.lldb

import org.ixbetec.lang.core.psi.RsFunction
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner
import org.ixbetec.lang.core.psi.ext.RsNamedElement

/** The generic arguments a function is inlined with; only functions without generics are handled. */
class MirLldbMonomorphisation private constructor() {
    companion object {
        val empty = MirLldbMonomorphisation()
    }
}

data class MirLldbInliningEntry(val owner: RsInferenceContextOwner, val monomorphisation: MirLldbMonomorphisation)

data class MirLldbFunctionAndMonomorphization(val function: MirLldbBridge.Function, val monomorphisation: MirLldbMonomorphisation)

/** What a call resolves to, as the MIR builder found it. */
class MirLldbCallContext(val callee: RsNamedElement) {
    /** The called function to inline; null for closures and anything that is not a function of the crate. */
    fun getInliningEntry(monomorphisation: MirLldbMonomorphisation): MirLldbInliningEntry? =
        (callee as? RsFunction)?.let { MirLldbInliningEntry(it, monomorphisation) }
}
