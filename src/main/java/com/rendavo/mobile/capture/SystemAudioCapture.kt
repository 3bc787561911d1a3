/*
 * Groups a media projection with its AudioRecord and projection callback so that release tears all
 * three down together.
 */
package com.rendavo.mobile.capture

import android.media.AudioRecord
import android.media.projection.MediaProjection

class SystemAudioCapture(
    val projection: MediaProjection,
    val record: AudioRecord,
    private val projectionCallback: MediaProjection.Callback
) {
    fun release() {
        // The callback is removed before the projection stops, and the catch lets release go on
        // when it was never registered.
        try {
            projection.unregisterCallback(projectionCallback)
        } catch (_: IllegalArgumentException) {
            // callback was not registered or has already been removed
        }
        record.stopSafely()
        record.release()
        projection.stopSafely()
    }
}
