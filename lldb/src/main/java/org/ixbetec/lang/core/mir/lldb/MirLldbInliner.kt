/*
 * Tracks which functions the LLDB conversion must emit and gives each a stable index. Entries wait
 * in a FIFO queue, and getFunctionIndex either reuses an entry's known index or reserves the next
 * one and enqueues the entry. appendFunction records finished functions in processing order, so
 * list positions match the reserved indices.
 */
package org.ixbetec.lang.core.mir.lldb

import kotlin.collections.ArrayDeque
import org.ixbetec.lang.core.mir.lldb.MirLldbBridge.Function
import org.ixbetec.lang.core.psi.ext.RsInferenceContextOwner

class MirLldbInliner(initial: RsInferenceContextOwner) {
    private val functionAndMonomorphisation: MutableList<MirLldbFunctionAndMonomorphization> = ArrayList()
    /**
     * Keyed by entry equality, so an entry registered through getFunctionIndex keeps its first
     * index and is never queued twice.
     */
    private val functionIndices: MutableMap<MirLldbInliningEntry, Int> = LinkedHashMap()
    val inliningQueue = ArrayDeque<MirLldbInliningEntry>().apply {
        this.add(MirLldbInliningEntry(initial, MirLldbMonomorphisation.empty))
    }

    val functions: List<Function>
        get() = functionAndMonomorphisation.map { it.function }

    fun getFunctionIndex(entry: MirLldbInliningEntry): Int {
        return functionIndices[entry] ?: run {
            // Appended plus pending is the slot this entry will fill: with 2 appended and 1
            // queued, the new entry gets 3, because the queued one will land at 2.
            val newIndex = functionAndMonomorphisation.size + inliningQueue.size
            functionIndices[entry] = newIndex
            inliningQueue.add(entry)

            newIndex
        }
    }

    fun appendFunction(function: Function, monomorphisation: MirLldbMonomorphisation) {
        functionAndMonomorphisation.add(
            MirLldbFunctionAndMonomorphization(function, monomorphisation))
    }
}
