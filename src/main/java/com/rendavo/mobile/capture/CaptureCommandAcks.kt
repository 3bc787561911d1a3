/*
 * Holds at most one pending start and one pending resume command id and settles them through
 * CaptureCommandBus. trackStart and trackResume record ids, and completeReadiness succeeds both
 * once a RUNNING snapshot arrives, while rejectResume and rejectPending fail them. Each settle
 * path clears its id before completing, so a tracked id is settled once; tracking again replaces
 * an earlier id without completing it.
 */
package com.rendavo.mobile.capture

/** Tracks bridge commands that need service-observed readiness before resolving. */
internal class CaptureCommandAcks {
    private var pendingStartCommandId: String? = null
    private var pendingResumeCommandId: String? = null

    fun trackStart(commandId: String) {
        pendingStartCommandId = commandId
    }

    fun trackResume(commandId: String) {
        pendingResumeCommandId = commandId
    }

    fun completeReadiness(snapshot: CaptureSnapshot) {
        // Snapshots in any other phase leave both pending ids in place for a later RUNNING
        // snapshot.
        if (snapshot.phase != CapturePhase.RUNNING) return
        completeStart()
        completeResume()
    }

    fun rejectResume(
        code: String,
        message: String,
    ) {
        val commandId = pendingResumeCommandId ?: return
        pendingResumeCommandId = null
        reject(commandId, code, message)
    }

    fun rejectPending(
        code: String,
        message: String,
    ) {
        // Every id present is rejected with the same code and message before both slots are
        // cleared.
        pendingStartCommandId?.let { reject(it, code, message) }
        pendingResumeCommandId?.let { reject(it, code, message) }
        pendingStartCommandId = null
        pendingResumeCommandId = null
    }

    fun complete(
        commandId: String,
        outcome: CaptureCommandOutcome = CaptureCommandOutcome.SUCCESS,
        reason: String? = null,
        message: String? = null,
        snapshot: CaptureSnapshot = CaptureRuntime.snapshot(),
    ) {
        CaptureCommandBus.complete(
            commandId,
            CaptureCommandResult(
                outcome = outcome,
                snapshot = snapshot,
                reason = reason,
                message = message,
            ),
        )
    }

    fun reject(
        commandId: String,
        reason: String,
        message: String?,
    ) {
        complete(
            commandId = commandId,
            outcome = CaptureCommandOutcome.REJECTED,
            reason = reason,
            message = message ?: "The native capture command failed.",
        )
    }

    private fun completeStart() {
        val commandId = pendingStartCommandId ?: return
        pendingStartCommandId = null
        complete(commandId)
    }

    private fun completeResume() {
        val commandId = pendingResumeCommandId ?: return
        pendingResumeCommandId = null
        complete(commandId)
    }
}
