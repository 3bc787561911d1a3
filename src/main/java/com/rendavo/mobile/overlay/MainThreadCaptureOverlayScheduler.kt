/*
 * Runs overlay operations on the main thread after a delay, using one shared Handler.
 */
package com.rendavo.mobile.overlay

import android.os.Handler
import android.os.Looper

internal object MainThreadCaptureOverlayScheduler : CaptureOverlayScheduler {
    /**
     * The Handler is created on the first schedule call.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    override fun schedule(delayMillis: Long, operation: () -> Unit) {
        // The delay is measured in uptime, so deep sleep lengthens it.
        handler.postDelayed({ operation() }, delayMillis)
    }
}
