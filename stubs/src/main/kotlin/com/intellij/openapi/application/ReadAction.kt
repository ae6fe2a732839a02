// Stand-in for the IDE's non-blocking read actions: a computation run on an executor, its result
// handed to the Swing event thread unless a newer one with the same coalescing key was submitted.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import javax.swing.SwingUtilities

object ReadAction {
    fun <T> nonBlocking(task: () -> T) = NonBlockingReadAction(task)
}

class NonBlockingReadAction<T>(private val task: () -> T) {
    private var onUiThread: (T) -> Unit = {}
    private var key: List<Any>? = null

    /** The stand-in's indexes are always ready. */
    fun inSmartMode(project: Project) = this

    fun finishOnUiThread(state: ModalityState, consumer: (T) -> Unit) = apply { onUiThread = consumer }

    fun coalesceBy(vararg equality: Any) = apply { key = equality.toList() }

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
