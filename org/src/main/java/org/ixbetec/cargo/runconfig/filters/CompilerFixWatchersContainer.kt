/*
 * Holds one CompilerFixWatcher per fix index and creates it on first request.
 */
package org.ixbetec.cargo.runconfig.filters

import io.ktor.util.collections.ConcurrentMap

internal class CompilerFixWatchersContainer {
    private val watchers = ConcurrentMap<Int, CompilerFixWatcher>()
    fun createOrGetWatcher(fixIndex: Int): CompilerFixWatcher =
        watchers[fixIndex] ?: CompilerFixWatcher().also { watchers[fixIndex] = it }
    /**
     * Stays true for an index until createOrGetWatcher has been called with it.
     */
    fun fixWasNotCreated(fixIndex: Int) = watchers[fixIndex] == null
}
