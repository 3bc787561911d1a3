/*
 * Maps the capture phase when the stream reports connecting or reconnecting. Null marks a phase
 * the event has no mapped successor for.
 */
package com.rendavo.mobile.capture

internal fun phaseAfterSonioxConnecting(current: CapturePhase): CapturePhase? = when (current) {
    CapturePhase.STARTING -> CapturePhase.CONNECTING
    // A phase already connecting or reconnecting stays as it is.
    CapturePhase.CONNECTING, CapturePhase.RECONNECTING -> current
    else -> null
}

internal fun phaseAfterSonioxReconnecting(current: CapturePhase): CapturePhase? = when (current) {
    CapturePhase.CONNECTING -> CapturePhase.CONNECTING
    // RUNNING moves to RECONNECTING.
    CapturePhase.RECONNECTING, CapturePhase.RUNNING -> CapturePhase.RECONNECTING
    else -> null
}
