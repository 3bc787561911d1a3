/*
 * Carries a capture id and mode with a nullable result code and Intent.
 */
package com.rendavo.mobile

import android.content.Intent

data class PreparedCaptureGrant(
    val captureId: String,
    val mode: CaptureMode,
    val resultCode: Int?,
    val data: Intent?
)
