// Stand-in for the IDE's application: config folder, application services, the Swing event thread as the UI dispatcher, and read actions (plain calls: the stand-in has no write lock).
package com.intellij.openapi.application

import com.intellij.openapi.extensions.*
import com.intellij.openapi.project.*
import kotlinx.coroutines.*
import java.awt.*
import java.nio.file.*
import java.util.concurrent.*
import javax.swing.*
import kotlin.coroutines.*

class Application {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  val isHeadlessEnvironment: Boolean get() = System.getProperty("ide.headless")?.toBoolean() ?: GraphicsEnvironment.isHeadless()

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(cls: Class<T>): T = services.computeIfAbsent(cls) { PluginDescriptor.create<Any>(cls.name) } as T
}

object ApplicationManager {
  private val application = Application()
  @JvmStatic
  fun getApplication(): Application = application
}

object PathManager {
  @JvmStatic
  fun getConfigPath(): String = System.getProperty("ide.config.dir") ?: System.getenv("IDE_CONFIG_DIR")
    ?: Path.of(System.getProperty("user.home"), ".config", "ide-standin").toString()

  @JvmStatic
  fun getOptionsPath(): String = Path.of(getConfigPath(), "options").toString()

  @JvmStatic
  fun getPluginsPath(): String = Path.of(getConfigPath(), "plugins").toString()
}

private object SwingDispatcher : CoroutineDispatcher() {
  override fun dispatch(context: CoroutineContext, block: Runnable) = SwingUtilities.invokeLater(block)
  override fun isDispatchNeeded(context: CoroutineContext): Boolean = !SwingUtilities.isEventDispatchThread()
}

@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext get() = SwingDispatcher

class ModalityState private constructor() {
  companion object {
    private val NON_MODAL = ModalityState()
    fun nonModal(): ModalityState = NON_MODAL
    fun defaultModalityState(): ModalityState = NON_MODAL
  }
}

/**
 * Adds nothing to the context, where the IDE's version carries the modality state into the
 * coroutine.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

fun <T> runReadAction(action: () -> T): T = action()

/**
 * Runs at once and ignores project, where the IDE's version first waits until indexing ends.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()
