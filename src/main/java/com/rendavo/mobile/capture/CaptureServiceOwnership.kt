package com.rendavo.mobile.capture

class CaptureServiceOwnership {
    private val lock = Any()
    private var generation = 0L
    private var pendingArchives = 0
    private var latestStartId = 0
    private var requestedCleanupGeneration: Long? = null

    // A probe starts a new generation and drops any pending cleanup request.
    fun recordStart(action: String?, startId: Int) {
        synchronized(lock) {
            latestStartId = startId
            if (action == ACTION_PROBE) {
                generation += 1
                requestedCleanupGeneration = null
            }
        }
    }

    /**
     * The returned generation is the token passed back to completeArchive.
     */
    fun beginArchive(): Long = synchronized(lock) {
        pendingArchives += 1
        generation
    }

    /**
     * While archives are pending, cleanup is deferred and marked for the current generation.
     */
    fun requestCleanup(action: (Int) -> Unit): Boolean = synchronized(lock) {
        if (pendingArchives > 0) {
            requestedCleanupGeneration = generation
            return@synchronized false
        }
        action(latestStartId)
        true
    }

    // Cleanup runs once the last archive finishes, if it belongs to the current
    // generation or a cleanup was requested for it.
    fun completeArchive(token: Long, action: (Int) -> Unit): Boolean = synchronized(lock) {
        // Guard keeps the count from going negative on an unmatched completion.
        if (pendingArchives > 0) pendingArchives -= 1
        // Current-generation archive finishing before older ones: marks cleanup so it still runs
        // when the last stale archive completes.
        if (token == generation && pendingArchives > 0) {
            requestedCleanupGeneration = generation
        }
        if (pendingArchives != 0) return@synchronized false
        // A stale token with no request for the current generation leaves cleanup undone.
        if (token == generation || requestedCleanupGeneration == generation) {
            requestedCleanupGeneration = null
            action(latestStartId)
            return@synchronized true
        }
        false
    }
}
