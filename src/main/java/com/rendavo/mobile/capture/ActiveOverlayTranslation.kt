/*
 * Ties an in-flight OkHttp call to its session and overlay translation source.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.overlay.CaptureOverlayTranslationSource
import okhttp3.Call

internal data class ActiveOverlayTranslation(
  val sessionId: String,
  val source: CaptureOverlayTranslationSource,
  val call: Call,
)
