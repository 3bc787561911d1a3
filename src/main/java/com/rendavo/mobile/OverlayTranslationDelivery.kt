/*
 * One queued overlay translation request, with its expiry and next-attempt times in milliseconds.
 */
package com.rendavo.mobile

data class OverlayTranslationDelivery(
    val captureId: String,
    val sessionId: String,
    val requestId: String,
    val segmentId: String,
    val expiresAtMs: Long,
    val nextAttemptAtMs: Long,
)
