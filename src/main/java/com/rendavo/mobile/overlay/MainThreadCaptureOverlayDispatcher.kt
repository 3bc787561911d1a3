/*
 * Sends overlay operations to the main thread by posting them to the main looper's queue.
 */
package com.rendavo.mobile.overlay

import android.os.Handler
import android.os.Looper

internal class MainThreadCaptureOverlayDispatcher : CaptureOverlayDispatcher {
    private val handler = Handler(Looper.getMainLooper())

    override fun dispatch(operation: () -> Unit) {
        // Always queues the operation, even when called on the main thread, so it never runs
        // inline.
        handler.post { operation() }
    }
}
