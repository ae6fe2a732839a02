package org.ixbetec.cargo.project.autolink

/**
 * Tells whether an offer to attach unlinked Cargo projects is being prepared.
 */
class UnlinkedProjectsStatusService {
    @Volatile
    var isInProgress: Boolean = false
        private set

    fun startProcessing() {
        isInProgress = true
    }

    fun finishProcessing() {
        isInProgress = false
    }
}
