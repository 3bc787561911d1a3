/*
 * Emits capture events tagged with the current capture id, and emits sessionStopped at most once
 * until resetStop clears the flag.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.CaptureEventEmitter

internal class CaptureServiceEventDispatcher(
    private val audioCapture: SystemAudioCaptureController,
) {
    private var stopEmitted = false

    fun resetStop() {
        stopEmitted = false
    }

    fun emit(type: String, values: Map<String, Any?> = emptyMap()) {
        // Prefers the audio controller's active id, falls back to the runtime snapshot, and drops
        // the event if both are null.
        val captureId = audioCapture.activeCaptureId() ?: CaptureRuntime.snapshot().captureId ?: return
        CaptureEventEmitter.emit(type, captureId, values)
    }

    fun emitStop(captureId: String, sessionId: String?, reason: String) {
        // A null session returns without setting the flag, so a later call can still emit.
        if (stopEmitted || sessionId == null) return
        stopEmitted = true
        CaptureEventEmitter.emit(
            "sessionStopped",
            captureId,
            mapOf("sessionId" to sessionId, "reason" to reason),
        )
    }
}
