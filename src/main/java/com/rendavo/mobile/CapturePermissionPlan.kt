/*
 * Works out the permissions a capture mode needs: audio recording always, and media projection for
 * every mode except MIC.
 */
package com.rendavo.mobile

data class CapturePermissionPlan(
    val recordAudio: Boolean,
    val mediaProjection: Boolean,
)

fun capturePermissionPlan(mode: CaptureMode): CapturePermissionPlan =
    CapturePermissionPlan(
        recordAudio = true,
        mediaProjection = mode.requiresProjection,
    )
