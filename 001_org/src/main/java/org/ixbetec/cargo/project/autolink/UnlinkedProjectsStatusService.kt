package org.ixbetec.cargo.project.autolink

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tells whether an offer to attach unlinked Cargo projects is being prepared, so that opening more
 * files meanwhile does not start another one.
 */
class UnlinkedProjectsStatusService {
    private val inProgress = AtomicBoolean(false)

    val isInProgress: Boolean get() = inProgress.get()

    fun startProcessing() = inProgress.set(true)

    fun finishProcessing() = inProgress.set(false)
}
