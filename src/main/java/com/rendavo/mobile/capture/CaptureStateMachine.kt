/*
 * Keeps one CaptureSnapshot and replaces it with a new instance or a copy on each change, never
 * editing it in place. prepare sets the capture id. Every later mutator except the two restart
 * helpers must pass that id, and a mismatch fails check. transition changes the phase within
 * allowedTransitions. updateAudio and nextSequence change counters and leave the phase alone.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.CaptureMode

/**
 * Small, synchronized state holder for the active capture.
 */
internal class CaptureStateMachine(
    initial: CaptureSnapshot = CaptureSnapshot(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var current = initial

    @Synchronized
    fun snapshot(): CaptureSnapshot = current

    @Synchronized
    fun prepare(captureId: String, mode: CaptureMode = CaptureMode.SYSTEM): CaptureSnapshot {
        // Allowed only from a terminal phase or PREPARED, so re-preparing replaces a capture that
        // was prepared but never started. check throws IllegalStateException from any other phase.
        check(current.phase.isTerminal || current.phase == CapturePhase.PREPARED) {
            "Cannot prepare capture from ${current.phase.wireValue}."
        }
        // This is a fresh snapshot rather than a copy. Session, reason, errors, audio counters and
        // sequence from the previous capture go back to CaptureSnapshot's defaults.
        current = CaptureSnapshot(
            phase = CapturePhase.PREPARED,
            mode = mode,
            captureId = captureId,
            updatedAtEpochMs = clock(),
        )
        return current
    }

    /**
     * sessionId defaults to the current one, so it carries over unless given. reason and the error
     * fields default to null, so each transition clears them unless they are passed again.
     */
    @Synchronized
    fun transition(
        captureId: String,
        next: CapturePhase,
        sessionId: String? = current.sessionId,
        reason: String? = null,
        errorCode: String? = null,
        errorMessage: String? = null,
    ): CaptureSnapshot {
        requireCurrentCapture(captureId)
        // getValue throws if the current phase has no entry in the table. For example, STOPPING
        // may only go to ENDED or FAILED, so STOPPING -> RUNNING throws IllegalStateException.
        check(next in allowedTransitions.getValue(current.phase)) {
            "Invalid capture transition ${current.phase.wireValue} -> ${next.wireValue}."
        }
        // copy keeps mode, captureId, the audio counters and sequence unchanged.
        current = current.copy(
            phase = next,
            sessionId = sessionId,
            reason = reason,
            errorCode = errorCode,
            errorMessage = errorMessage,
            updatedAtEpochMs = clock(),
        )
        return current
    }

    @Synchronized
    fun updateAudio(
        captureId: String,
        detected: Boolean? = null,
        finalProcessedMs: Long? = null,
        totalProcessedMs: Long? = null,
        queuedMs: Long? = null,
        droppedMs: Long? = null,
    ): CaptureSnapshot {
        // A stale id throws before any counter is touched.
        requireCurrentCapture(captureId)
        // Values left out keep the current ones, read under the lock so they cannot overwrite a
        // newer update. Processed and dropped totals never go backwards. With a final total of
        // 5000 ms, a report of 1200 ms keeps 5000 ms. Only the queued amount may fall, and it is
        // clamped at zero.
        current = current.copy(
            audioDetected = detected ?: current.audioDetected,
            finalAudioProcessedMs = maxOf(current.finalAudioProcessedMs, finalProcessedMs ?: current.finalAudioProcessedMs),
            totalAudioProcessedMs = maxOf(current.totalAudioProcessedMs, totalProcessedMs ?: current.totalAudioProcessedMs),
            queuedAudioMs = (queuedMs ?: current.queuedAudioMs).coerceAtLeast(0L),
            droppedAudioMs = maxOf(current.droppedAudioMs, droppedMs ?: current.droppedAudioMs),
            updatedAtEpochMs = clock(),
        )
        return current
    }

    @Synchronized
    fun nextSequence(captureId: String): CaptureSnapshot {
        requireCurrentCapture(captureId)
        // Raises the per-capture counter by one; prepare resets it through the new snapshot's
        // default.
        current = current.copy(
            sequence = current.sequence + 1L,
            updatedAtEpochMs = clock(),
        )
        return current
    }

    @Synchronized
    fun recoverAfterProcessRestart(): CaptureSnapshot {
        // A terminal snapshot is returned unchanged.
        if (current.phase.isTerminal) return current
        // Any other phase is forced to ENDED without consulting allowedTransitions and without an
        // id check. The id, session and counters are kept for the caller to read.
        current = current.copy(
            phase = CapturePhase.ENDED,
            reason = PROCESS_RESTORED_REASON,
            updatedAtEpochMs = clock(),
        )
        return current
    }

    @Synchronized
    fun clearRestoredEnded(): CaptureSnapshot {
        // Resets only the ENDED state written by recoverAfterProcessRestart. An ordinary ENDED or
        // any other phase comes back unchanged.
        if (current.phase != CapturePhase.ENDED || current.reason != PROCESS_RESTORED_REASON) {
            return current
        }
        // The capture id also goes back to its default, so calls that still carry the old id fail
        // requireCurrentCapture.
        current = CaptureSnapshot(updatedAtEpochMs = clock())
        return current
    }

    private fun requireCurrentCapture(captureId: String) {
        // check throws IllegalStateException, so a caller holding an id from an earlier capture
        // fails instead of changing the current one.
        check(current.captureId == captureId) { "Ignoring stale capture $captureId." }
    }

    private companion object {
        /**
         * Marks the ENDED snapshots made by recoverAfterProcessRestart, which is how
         * clearRestoredEnded tells them apart from normal ends.
         */
        const val PROCESS_RESTORED_REASON = "process_restored"

        /**
         * Maps each phase to the phases it may move to. No phase lists itself, so asking
         * transition for the current phase throws. FAILED may still go to STOPPING or ENDED, and
         * both ENDED and FAILED may go back to IDLE or PREPARED.
         */
        private val allowedTransitions = mapOf(
            CapturePhase.IDLE to setOf(CapturePhase.PREPARED, CapturePhase.FAILED),
            CapturePhase.PREPARED to setOf(
                CapturePhase.STARTING,
                CapturePhase.STOPPING,
                CapturePhase.ENDED,
                CapturePhase.FAILED,
            ),
            CapturePhase.STARTING to setOf(
                CapturePhase.CONNECTING,
                CapturePhase.STOPPING,
                CapturePhase.FAILED,
            ),
            CapturePhase.CONNECTING to setOf(
                CapturePhase.RUNNING,
                CapturePhase.PAUSED,
                CapturePhase.RECONNECTING,
                CapturePhase.STOPPING,
                CapturePhase.FAILED,
            ),
            CapturePhase.RUNNING to setOf(
                CapturePhase.PAUSED,
                CapturePhase.RECONNECTING,
                CapturePhase.STOPPING,
                CapturePhase.ENDED,
                CapturePhase.FAILED,
            ),
            CapturePhase.PAUSED to setOf(
                CapturePhase.CONNECTING,
                CapturePhase.STOPPING,
                CapturePhase.ENDED,
                CapturePhase.FAILED,
            ),
            CapturePhase.RECONNECTING to setOf(
                CapturePhase.CONNECTING,
                CapturePhase.RUNNING,
                CapturePhase.PAUSED,
                CapturePhase.STOPPING,
                CapturePhase.FAILED,
            ),
            CapturePhase.STOPPING to setOf(CapturePhase.ENDED, CapturePhase.FAILED),
            CapturePhase.ENDED to setOf(CapturePhase.IDLE, CapturePhase.PREPARED),
            CapturePhase.FAILED to setOf(
                CapturePhase.IDLE,
                CapturePhase.PREPARED,
                CapturePhase.STOPPING,
                CapturePhase.ENDED,
            ),
        )
    }
}
