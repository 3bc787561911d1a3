/*
 * Throttles raw audio levels into signals under a lock: Detected at most every 500 ms while the
 * level is at least 0.004, Silent only after 8 s below it and then at most every 8 s.
 */
package com.rendavo.mobile.capture

class CaptureAudioState(
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private var lastAudioEventAt = 0L
  private var lastNoAudioEventAt = 0L
  private var noAudioSince = 0L

  @Synchronized
  fun handleLevel(level: Double): CaptureAudioSignal? {
    val now = clock()
    if (level >= MIN_AUDIO_LEVEL) {
      noAudioSince = 0L
      if (now - lastAudioEventAt >= AUDIO_EVENT_INTERVAL_MS) {
        lastAudioEventAt = now
        return CaptureAudioSignal.Detected(level)
      }
      return null
    }

    // Zero marks no silent stretch in progress. Example: quiet from t=1000 gives Silent at t=9000,
    // then at t=17000 if still quiet.
    if (noAudioSince == 0L) noAudioSince = now
    val silentForTimeout = now - noAudioSince >= NO_AUDIO_TIMEOUT_MS
    val intervalElapsed = now - lastNoAudioEventAt >= NO_AUDIO_TIMEOUT_MS
    if (!silentForTimeout || !intervalElapsed) return null
    lastNoAudioEventAt = now
    return CaptureAudioSignal.Silent
  }

  @Synchronized
  fun reset() {
    lastAudioEventAt = 0L
    lastNoAudioEventAt = 0L
    noAudioSince = 0L
  }

  private companion object {
    private const val MIN_AUDIO_LEVEL = 0.004
    private const val AUDIO_EVENT_INTERVAL_MS = 500L
    private const val NO_AUDIO_TIMEOUT_MS = 8_000L
  }
}
