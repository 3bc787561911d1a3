/*
 * Supplies overlay times from elapsed realtime, which keeps counting during deep sleep.
 */
package com.rendavo.mobile.overlay

import android.os.SystemClock

internal object ElapsedRealtimeCaptureOverlayClock : CaptureOverlayClock {
    override fun nowMillis(): Long = SystemClock.elapsedRealtime()
}
