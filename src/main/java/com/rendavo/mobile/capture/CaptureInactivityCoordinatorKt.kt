package com.rendavo.mobile.capture

import java.util.concurrent.TimeUnit

/**
 * 15 × 60 × 1000 = 900000 ms.
 */
internal const val AUTOMATIC_PAUSE_TIMEOUT_MS = 15L * 60L * 1_000L

/**
 * Yields 15; toMinutes drops any partial minute.
 */
internal fun automaticPauseDelayMinutes() =
  TimeUnit.MILLISECONDS.toMinutes(AUTOMATIC_PAUSE_TIMEOUT_MS)
