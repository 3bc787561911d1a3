package com.rendavo.mobile.capture

import com.rendavo.mobile.CaptureMode

/**
 * Immutable bundle of capture mode, API endpoint, auth token, session id and two JSON
 * configuration strings.
 */
data class SessionParameters(
    val mode: CaptureMode,
    val apiBaseUrl: String,
    val authToken: String,
    val sessionId: String,
    val configJson: String,
    val overlayTranslationConfigJson: String
)
