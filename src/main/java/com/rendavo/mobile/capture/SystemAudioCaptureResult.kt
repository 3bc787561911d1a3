/*
 * Either a ready SystemAudioCapture or a failure carrying a code and message.
 */
package com.rendavo.mobile.capture

internal sealed interface SystemAudioCaptureResult {
    data class Ready(
        val capture: SystemAudioCapture,
    ) : SystemAudioCaptureResult

    data class Failure(
        val code: String,
        val message: String,
    ) : SystemAudioCaptureResult
}
