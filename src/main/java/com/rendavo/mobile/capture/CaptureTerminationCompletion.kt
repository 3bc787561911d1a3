package com.rendavo.mobile.capture

/** Runs the cleanup once, only after both the archive and the lifecycle have completed. */
internal class CaptureTerminationCompletion(
    private val completeCleanup: () -> Unit,
) {
    private var archiveComplete = false
    private var lifecycleComplete = false
    /**
     * This stops cleanup from running a second time if either completion is reported twice.
     */
    private var cleanupStarted = false

    @Synchronized
    fun archiveCompleted() {
        archiveComplete = true
        completeIfReady()
    }

    @Synchronized
    fun lifecycleCompleted() {
        lifecycleComplete = true
        completeIfReady()
    }

    private fun completeIfReady() {
        if (!archiveComplete || !lifecycleComplete || cleanupStarted) return
        cleanupStarted = true
        // This runs under the lock, on the thread that reported last.
        completeCleanup()
    }
}
