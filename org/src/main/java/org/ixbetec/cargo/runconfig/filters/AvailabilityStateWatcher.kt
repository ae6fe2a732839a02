package org.ixbetec.cargo.runconfig.filters

/** Whether a compiler fix can still be applied. */
internal class AvailabilityStateWatcher {
    @Volatile
    var currentState = true
        private set

    fun changeState(state: Boolean) {
        currentState = state
    }
}
