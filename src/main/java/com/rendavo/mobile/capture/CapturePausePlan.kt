/*
 * Records which audio resources a pause keeps running or reopens.
 */
package com.rendavo.mobile.capture

internal data class CapturePausePlan(
    val keepReaderRunning: Boolean,
    val restartSystemRecord: Boolean,
    val reopenMicrophone: Boolean,
)
