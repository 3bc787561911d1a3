package com.rendavo.mobile

/**
 * Permissions a capture mode needs; built by capturePermissionPlan.
 */
data class CapturePermissionPlan(
    val recordAudio: Boolean,
    val mediaProjection: Boolean,
)
