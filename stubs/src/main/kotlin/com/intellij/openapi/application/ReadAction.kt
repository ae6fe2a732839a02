// Stand-in for the IDE's non-blocking read actions: a computation run on an executor, its result
// handed to the Swing event thread; a newer submission with the same coalescing key drops an older one.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import javax.swing.SwingUtilities

object ReadAction {
    @JvmStatic
    fun <T> nonBlocking(task: () -> T): NonBlockingReadAction<T> = NonBlockingReadAction(task)
}

class NonBlockingReadAction<T>(private val task: () -> T) {
    private var onUiThread: (T) -> Unit = {}
    private var key: List<Any>? = null

    /** The stand-in's indexes are always ready. */
    @Suppress("UNUSED_PARAMETER")
    fun inSmartMode(project: Project): NonBlockingReadAction<T> = this

    @Suppress("UNUSED_PARAMETER")
    fun finishOnUiThread(state: ModalityState, consumer: (T) -> Unit): NonBlockingReadAction<T> = apply { onUiThread = consumer }

    fun coalesceBy(vararg equality: Any): NonBlockingReadAction<T> = apply { key = equality.toList() }

    fun submit(executor: Executor) {
        val token = Any()
        key?.let { pending[it] = token }
        executor.execute {
            val result = task()
            SwingUtilities.invokeLater { if (key?.let { pending.remove(it, token) } != false) onUiThread(result) }
        }
    }

    private companion object {
        val pending = ConcurrentHashMap<List<Any>, Any>()
    }
}
