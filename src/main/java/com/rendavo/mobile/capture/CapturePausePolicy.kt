/*
 * Chooses a pause plan for each capture mode and decides when an audio read failure is reported.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.CaptureMode

/**
 * SYSTEM keeps the reader running. MIC stops the reader and reopens the microphone. BOTH also
 * restarts system recording.
 */
internal fun capturePausePlan(mode: CaptureMode): CapturePausePlan =
    when (mode) {
        CaptureMode.SYSTEM -> CapturePausePlan(
            keepReaderRunning = true,
            restartSystemRecord = false,
            reopenMicrophone = false,
        )
        CaptureMode.MIC -> CapturePausePlan(
            keepReaderRunning = false,
            restartSystemRecord = false,
            reopenMicrophone = true,
        )
        CaptureMode.BOTH -> CapturePausePlan(
            keepReaderRunning = false,
            restartSystemRecord = true,
            reopenMicrophone = true,
        )
    }

/** Only read failures of the active reader for the current capture are reported. */
internal fun shouldReportAudioReadFailure(
    readerActive: Boolean,
    activeCaptureId: String?,
    eventCaptureId: String,
): Boolean =
    readerActive && activeCaptureId == eventCaptureId
