/*
 * Holds one immutable record of a capture's phase, identifiers, audio progress and error details;
 * every field has a default, so CaptureSnapshot() describes an idle capture with no identifiers.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.CaptureMode

data class CaptureSnapshot(
    val phase: CapturePhase = CapturePhase.IDLE,
    val mode: CaptureMode? = null,
    val captureId: String? = null,
    val sessionId: String? = null,
    val sequence: Long = 0L,
    val audioDetected: Boolean = false,
    val finalAudioProcessedMs: Long = 0L,
    val totalAudioProcessedMs: Long = 0L,
    val queuedAudioMs: Long = 0L,
    val droppedAudioMs: Long = 0L,
    val reason: String? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val updatedAtEpochMs: Long = 0L,
)
