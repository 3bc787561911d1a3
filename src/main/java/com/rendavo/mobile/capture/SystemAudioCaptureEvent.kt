/*
 * Closed set of events sent about a capture, each keyed by captureId: probe outcomes, PCM chunks,
 * audio signals, and read-failure, projection-revoked and prepared-expired notices.
 */
package com.rendavo.mobile.capture

internal sealed interface SystemAudioCaptureEvent {
    /**
     * Only the two probe events also carry a commandId.
     */
    data class ProbeReady(
        val commandId: String,
        val captureId: String,
        val audioDetected: Boolean,
    ) : SystemAudioCaptureEvent

    data class ProbeUnsupported(
        val commandId: String,
        val captureId: String,
        val code: String,
        val message: String,
    ) : SystemAudioCaptureEvent

    /**
     * byteCount is carried beside the array, so the array's length alone need not be the data
     * size.
     */
    data class Pcm(
        val captureId: String,
        val bytes: ByteArray,
        val byteCount: Int,
    ) : SystemAudioCaptureEvent

    data class Signal(
        val captureId: String,
        val value: CaptureAudioSignal,
    ) : SystemAudioCaptureEvent

    data class ReadFailure(
        val captureId: String,
    ) : SystemAudioCaptureEvent

    data class ProjectionRevoked(
        val captureId: String,
    ) : SystemAudioCaptureEvent

    data class PreparedExpired(
        val captureId: String,
    ) : SystemAudioCaptureEvent
}
