/*
 * Tracks how many callbacks are running so that shutdown waits for them to finish. runIfOpen
 * counts each operation under the lock but runs it outside the lock. close stops new work and runs
 * onDrained either right away or later, from finishCallback on whichever thread ends the last
 * callback.
 */
package com.rendavo.mobile.capture

class CaptureServiceLifecycleGate {
    private val lock = Any()
    private var closed = false
    private var activeCallbacks = 0
    private var drainedCallback: (() -> Unit)? = null

    fun runIfOpen(operation: () -> Unit): Boolean {
        synchronized(lock) {
            if (closed) return false
            activeCallbacks += 1
        }
        try {
            operation()
            return true
        } finally {
            // The count drops even if operation throws; otherwise a pending drain would never
            // fire.
            finishCallback()
        }
    }

    // Runs onDrained once no callback is in flight; returns false if already closed.
    fun close(onDrained: () -> Unit): Boolean {
        val drainNow: Boolean
        synchronized(lock) {
            if (closed) return false
            closed = true
            drainNow = activeCallbacks == 0
            if (!drainNow) drainedCallback = onDrained
        }
        if (drainNow) onDrained()
        return true
    }

    private fun finishCallback() {
        val drained: (() -> Unit)?
        synchronized(lock) {
            activeCallbacks -= 1
            drained = if (closed && activeCallbacks == 0) {
                drainedCallback.also { drainedCallback = null }
            } else {
                null
            }
        }
        drained?.invoke()
    }
}
