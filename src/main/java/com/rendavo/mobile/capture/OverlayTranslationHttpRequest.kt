/*
 * Bundles the base URL, auth token, session id, source, language direction and config for one
 * translation HTTP request.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.overlay.CaptureOverlayTranslationSource

internal data class OverlayTranslationHttpRequest(
    val apiBaseUrl: String,
    val authToken: String,
    val sessionId: String,
    val source: CaptureOverlayTranslationSource,
    val direction: OverlayTranslationDirection,
    val config: OverlayTranslationConfig,
)
