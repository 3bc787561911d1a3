package com.rendavo.mobile.capture

import android.media.AudioRecord
import android.media.projection.MediaProjection

/** Stops the recorder, ignoring an [IllegalStateException]. */
fun AudioRecord.stopSafely() {
    try {
        // Ignoring the exception lets shutdown call this on a recorder that is uninitialized or
        // already stopped.
        stop()
    } catch (_: IllegalStateException) {
        // The recorder is not in a stoppable state.
    }
}

/** Stops the projection, ignoring an [IllegalStateException]. */
fun MediaProjection.stopSafely() {
    try {
        stop()
    } catch (_: IllegalStateException) {
        // The projection is not in a stoppable state.
    }
}
