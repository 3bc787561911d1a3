/*
 * Converts capture snapshots and command results into React Native bridge maps for the JavaScript
 * side. Every builder writes a state key and, except legacySessionState, the mode plus shared
 * metadata from putSnapshotMetadata, so a later put on the same key replaces an earlier one.
 * Native reasons are narrowed to a fixed vocabulary by preflightReason and startReason, and a null
 * mode is reported as SYSTEM. legacySessionState maps phases through legacySessionStateFor into an
 * older state set and writes a different field set for each state.
 */
package com.rendavo.mobile.capture

import com.facebook.react.bridge.WritableNativeMap
import com.rendavo.mobile.CaptureMode

internal object CaptureBridgeResult {
    fun permissionGranted(snapshot: CaptureSnapshot): WritableNativeMap =
        WritableNativeMap().apply {
            putString("state", "granted")
            putMode(snapshot)
            putSnapshotMetadata(snapshot)
        }

    fun permissionDenied(snapshot: CaptureSnapshot, reason: String, message: String): WritableNativeMap =
        WritableNativeMap().apply {
            putString("state", "denied")
            putMode(snapshot)
            putString("reason", reason)
            putString("message", message)
            putSnapshotMetadata(snapshot)
        }

    fun preflight(result: CaptureCommandResult): WritableNativeMap =
        WritableNativeMap().apply {
            putMode(result.snapshot)
            putSnapshotMetadata(result.snapshot)
            // On success, audioSource repeats the mode value; on failure, the reason is narrowed
            // and a missing message gets a generic text.
            if (result.outcome == CaptureCommandOutcome.SUCCESS) {
                putString("state", "ready")
                putString("audioSource", result.snapshot.modeValue())
            } else {
                putString("state", "unavailable")
                putString("reason", preflightReason(result.reason))
                putString(
                    "message",
                    result.message ?: "The selected audio source is unavailable."
                )
            }
        }

    fun start(result: CaptureCommandResult): WritableNativeMap =
        WritableNativeMap().apply {
            putMode(result.snapshot)
            putSnapshotMetadata(result.snapshot)
            if (result.outcome == CaptureCommandOutcome.SUCCESS) {
                // A successful start reports "ready" only when the snapshot is already RUNNING;
                // any other phase, for example STARTING, is reported as "reconnecting".
                putString(
                    "state",
                    if (result.snapshot.phase == CapturePhase.RUNNING) "ready" else "reconnecting",
                )
                putString("sessionId", result.snapshot.sessionId)
            } else {
                putString("state", "rejected")
                putString("reason", startReason(result.reason))
                putString("message", result.message ?: "Native capture could not start.")
            }
        }

    fun snapshot(snapshot: CaptureSnapshot): WritableNativeMap =
        WritableNativeMap().apply {
            // state and the nativeState written by putSnapshotMetadata both hold the phase
            // wireValue here.
            putString("state", snapshot.phase.wireValue)
            putMode(snapshot)
            putString("audioSource", snapshot.modeValue())
            putSnapshotMetadata(snapshot)
            putBoolean("audioDetected", snapshot.audioDetected)
            // Millisecond counters are sent as doubles because the bridge map has no long type.
            putDouble("finalAudioProcessedMs", snapshot.finalAudioProcessedMs.toDouble())
            putDouble("totalAudioProcessedMs", snapshot.totalAudioProcessedMs.toDouble())
            putDouble("queuedAudioMs", snapshot.queuedAudioMs.toDouble())
            putDouble("droppedAudioMs", snapshot.droppedAudioMs.toDouble())
            putNullableString("reason", snapshot.reason)
            putNullableString("errorCode", snapshot.errorCode)
            putNullableString("errorMessage", snapshot.errorMessage)
            putDouble("updatedAtEpochMs", snapshot.updatedAtEpochMs.toDouble())
        }

    fun legacySessionState(snapshot: CaptureSnapshot): WritableNativeMap =
        WritableNativeMap().apply {
            // The legacy state decides which fields are written, and "idle" writes only the state.
            // sequence and captureId are then always added, and captureId replaces any value a
            // helper wrote.
            val state = legacySessionStateFor(snapshot)
            when (state) {
                "prepared" -> putPreparedState(snapshot)
                "error" -> putErrorState(snapshot)
                "idle" -> putString("state", state)
                else -> putSessionState(state, snapshot)
            }
            putDouble("sequence", snapshot.sequence.toDouble())
            putNullableString("captureId", snapshot.captureId)
        }

    private fun WritableNativeMap.putPreparedState(snapshot: CaptureSnapshot) {
        putString("state", "prepared")
        putMode(snapshot)
        putNullableString("captureId", snapshot.captureId)
    }

    private fun WritableNativeMap.putSessionState(state: String, snapshot: CaptureSnapshot) {
        putString("state", state)
        putMode(snapshot)
        putNullableString("sessionId", snapshot.sessionId)
        putNullableString("captureId", snapshot.captureId)
    }

    private fun WritableNativeMap.putErrorState(snapshot: CaptureSnapshot) {
        putString("state", "error")
        // A stored errorMessage wins; otherwise a process_restored reason selects the cleanup text
        // and every other case gets the generic failure text.
        putString(
            "message",
            snapshot.errorMessage
                ?: if (snapshot.reason == "process_restored") {
                    "The interrupted session is being cleaned up."
                } else {
                    "Native capture failed."
                },
        )
        putNullableString("sessionId", snapshot.sessionId)
    }

    private fun WritableNativeMap.putSnapshotMetadata(snapshot: CaptureSnapshot) {
        putNullableString("captureId", snapshot.captureId)
        putNullableString("sessionId", snapshot.sessionId)
        putDouble("sequence", snapshot.sequence.toDouble())
        putString("nativeState", snapshot.phase.wireValue)
    }

    private fun WritableNativeMap.putMode(snapshot: CaptureSnapshot) {
        putString("mode", snapshot.modeValue())
    }

    /**
     * A null mode falls back to CaptureMode.SYSTEM, so mode and audioSource are never null.
     */
    private fun CaptureSnapshot.modeValue(): String = (mode ?: CaptureMode.SYSTEM).value

    /**
     * Writes an explicit null so the key still exists on the JavaScript side instead of being
     * absent.
     */
    private fun WritableNativeMap.putNullableString(name: String, value: String?) {
        if (value == null) {
            putNull(name)
        } else {
            putString(name, value)
        }
    }

    /**
     * Three known reasons pass through unchanged; any other value, including null, becomes
     * audio-source-unavailable.
     */
    private fun preflightReason(reason: String?): String =
        when (reason) {
            "permission-expired" -> "permission-expired"
            "activity-unavailable" -> "activity-unavailable"
            "unsupported-device" -> "unsupported-device"
            else -> "audio-source-unavailable"
        }

    /**
     * Collapses native reasons, for example stale-capture to permission-expired and
     * audio-source-unavailable to audio-start-failed; unknown or null reasons become
     * service-unavailable.
     */
    private fun startReason(reason: String?): String =
        when (reason) {
            "stale-capture", "permission-expired" -> "permission-expired"
            "audio-source-unavailable", "audio-start-failed" -> "audio-start-failed"
            "configuration-invalid" -> "configuration-invalid"
            else -> "service-unavailable"
        }
}

/**
 * Maps a phase to a legacy state name; STARTING and CONNECTING both become "starting", and FAILED
 * becomes "error".
 */
internal fun legacySessionStateFor(snapshot: CaptureSnapshot): String =
    when (snapshot.phase) {
        CapturePhase.IDLE -> "idle"
        CapturePhase.ENDED ->
            if (snapshot.reason == "process_restored" && !snapshot.sessionId.isNullOrBlank()) "error" else "idle"
        CapturePhase.PREPARED ->
            "prepared"
        CapturePhase.STARTING, CapturePhase.CONNECTING ->
            "starting"
        CapturePhase.RUNNING -> "running"
        CapturePhase.PAUSED -> "paused"
        CapturePhase.RECONNECTING -> "reconnecting"
        CapturePhase.STOPPING -> "stopping"
        CapturePhase.FAILED -> "error"
    }
