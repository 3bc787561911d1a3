package com.rendavo.mobile.capture

/** Accepts capture resource shutdown operations for execution. */
fun interface CaptureResourceShutdown {
    /**
     * Callers hand over shutdown work without choosing where or when it runs.
     */
    fun submit(operation: () -> Unit)
}
