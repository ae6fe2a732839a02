package org.ixbetec.cargo.runconfig.filters

/**
 * Whether a compiler fix can still be applied. A fix starts available; the state may change from
 * any thread.
 */
internal class AvailabilityStateWatcher {
    @Volatile
    var currentState: Boolean = true
        private set

    fun changeState(state: Boolean) {
        currentState = state
    }
}
