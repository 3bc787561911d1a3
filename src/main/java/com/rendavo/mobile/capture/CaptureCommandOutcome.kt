/*
 * Classifies how a capture command ended, carried by CaptureCommandResult.
 */
package com.rendavo.mobile.capture

internal enum class CaptureCommandOutcome {
    SUCCESS,
    UNAVAILABLE,
    REJECTED,
}
