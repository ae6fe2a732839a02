// Stand-in for the IDE's non-blocking read actions: results go to the Swing thread unless coalesced.
package com.intellij.openapi.application

import com.intellij.openapi.project.*
import java.util.concurrent.*
import javax.swing.*

object ReadAction {
  fun <T> nonBlocking(task: () -> T) = NonBlockingReadAction(task)
}

class NonBlockingReadAction<T>(private val task: () -> T) {
  private var finish: (T) -> Unit = {}
  private var key: Any = this

  /**
   * Does not wait for indexing to end, unlike the IDE; project is ignored.
   */
  fun inSmartMode(project: Project) = this

  fun finishOnUiThread(state: ModalityState, consumer: (T) -> Unit) = apply { finish = consumer }

  fun coalesceBy(vararg equality: Any) = apply { key = equality.toList() }

  fun submit(executor: Executor) {
    latest[key] = this
    executor.execute { task().let { SwingUtilities.invokeLater { if (latest.remove(key, this)) finish(it) } } }
  }
}

private val latest = ConcurrentHashMap<Any, Any>()
