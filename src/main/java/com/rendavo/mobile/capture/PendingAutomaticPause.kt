package com.rendavo.mobile.capture

/**
 * Tracks an automatic pause for one capture id; both mutable flags start false.
 */
internal data class PendingAutomaticPause(
    val captureId: String,
    var captureRetired: Boolean = false,
    var billingPaused: Boolean = false
)
