/*
 * Maps one frame's read count and level to a probe result using a threshold.
 */
package com.rendavo.mobile.capture

internal class SystemAudioProbePolicy(
    private val audibleLevel: Double = AUDIBLE_LEVEL,
) {
    fun observeFrame(
        read: Int,
        level: Double,
    ): SystemAudioProbeResult {
        // Zero or negative reads give Waiting whatever the level.
        if (read <= 0) {
            return SystemAudioProbeResult.Waiting
        }
        // Inclusive comparison: a level of exactly 0.0015 counts as detected.
        return SystemAudioProbeResult.Ready(level >= audibleLevel)
    }

    private companion object {
        private const val AUDIBLE_LEVEL = 0.0015
    }
}
