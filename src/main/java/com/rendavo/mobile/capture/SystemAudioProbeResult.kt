/*
 * Probe state: Waiting, or Ready with an audio-detected flag.
 */
package com.rendavo.mobile.capture

internal sealed interface SystemAudioProbeResult {
    data object Waiting : SystemAudioProbeResult

    data class Ready(
        val audioDetected: Boolean,
    ) : SystemAudioProbeResult
}
