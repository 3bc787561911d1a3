@file:JvmName("CapturePermissionPlanKt")

package com.rendavo.mobile

/**
 * Audio recording is requested in every mode, even SYSTEM-only capture.
 */
fun capturePermissionPlan(mode: CaptureMode): CapturePermissionPlan =
    CapturePermissionPlan(
        recordAudio = true,
        mediaProjection = mode.requiresProjection,
    )
