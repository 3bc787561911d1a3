/*
 * Finishes a capture session. A normal stop moves the runtime to ENDED if it is still stopping,
 * ends billing, emits a stop event, acknowledges the stop command and rejects any other pending
 * commands. A failure only ends billing and emits a stop with the billing reason. Billing end is
 * journaled before the asynchronous call and cleared only on success.
 */
package com.rendavo.mobile.capture

internal class CaptureSessionFinalizer(
    private val billingCleanupJournal: BillingCleanupJournal,
    private val billingClient: BillingSessionClient,
    private val events: CaptureServiceEventDispatcher,
    private val commandAcks: CaptureCommandAcks
) {

    fun completeStop(
        captureId: String,
        commandId: String?,
        reason: String,
        credentials: BillingSessionCredentials
    ) {
        // The runtime moves to ENDED only from STOPPING. In any other phase, the current snapshot
        // is used as is for the acknowledgement.
        val endedSnapshot =
            if (CaptureRuntime.snapshot().phase == CapturePhase.STOPPING) {
                CaptureRuntime.transition(captureId, CapturePhase.ENDED, reason = reason)
            } else {
                CaptureRuntime.snapshot()
            }
        endBilling(credentials)
        events.emitStop(captureId, credentials.sessionId, reason)
        commandId?.let { commandAcks.complete(it, snapshot = endedSnapshot) }
        // Runs after the stop command's own acknowledgement, so that command is completed, not
        // rejected.
        commandAcks.rejectPending(
            code = "capture-stopped",
            message = "Capture stopped."
        )
    }

    fun completeFailure(captureId: String, credentials: BillingSessionCredentials) {
        endBilling(credentials)
        events.emitStop(captureId, credentials.sessionId, CaptureServiceContract.REASON_BILLING)
    }

    private fun endBilling(credentials: BillingSessionCredentials) {
        // Without a billing session id, nothing is journaled or ended.
        val billingSessionId = credentials.sessionId ?: return
        billingCleanupJournal.add(billingSessionId)
        // When the end call reports false, the id stays in the journal.
        billingClient.endAsync(
            sessionId = billingSessionId,
            apiBaseUrl = credentials.apiBaseUrl,
            authToken = credentials.authToken
        ) { ended ->
            if (ended) billingCleanupJournal.remove(billingSessionId)
        }
    }
}
