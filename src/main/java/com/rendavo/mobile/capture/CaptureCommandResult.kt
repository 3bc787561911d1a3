/*
 * Result passed to bus callbacks: outcome, current snapshot, optional reason and message.
 */
package com.rendavo.mobile.capture

internal data class CaptureCommandResult(
    val outcome: CaptureCommandOutcome,
    val snapshot: CaptureSnapshot,
    val reason: String? = null,
    val message: String? = null,
)
