// Stand-in for the IDE's shared executors: one pool of daemon threads.
package com.intellij.util.concurrency

import java.util.concurrent.Executors

object AppExecutorUtil {
    private val service = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    fun getAppExecutorService() = service
}
