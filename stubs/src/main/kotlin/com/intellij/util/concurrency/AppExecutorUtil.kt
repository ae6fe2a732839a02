// Stand-in for the IDE's shared executors: the common pool.
package com.intellij.util.concurrency

object AppExecutorUtil {
  fun getAppExecutorService() = java.util.concurrent.ForkJoinPool.commonPool()
}
