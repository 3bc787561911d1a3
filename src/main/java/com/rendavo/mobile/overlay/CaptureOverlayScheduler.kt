/*
 * Runs an operation after a delay in milliseconds, as used for translation timeouts.
 */
package com.rendavo.mobile.overlay

fun interface CaptureOverlayScheduler {
    fun schedule(delayMillis: Long, operation: () -> Unit)
}
