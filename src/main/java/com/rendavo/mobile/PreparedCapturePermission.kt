/*
 * Pairs a capture mode with an optional Intent, nothing more.
 */
package com.rendavo.mobile

import android.content.Intent

data class PreparedCapturePermission(
    val mode: CaptureMode,
    val data: Intent?
)
