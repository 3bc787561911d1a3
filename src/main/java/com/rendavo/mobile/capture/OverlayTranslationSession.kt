package com.rendavo.mobile.capture

/**
 * Session id, endpoint and token for translation; the config may be absent.
 */
internal data class OverlayTranslationSession(
    val sessionId: String,
    val apiBaseUrl: String,
    val authToken: String,
    val config: OverlayTranslationConfig?,
)
