/*
 * Possible outcomes of a pause or resume request: applied, told to stop, or failed.
 */
package com.rendavo.mobile.capture

internal enum class BillingStateMutationResult {
    SUCCESS,
    SHOULD_STOP,
    FAILED,
}
