/*
 * Turns 16-bit samples into a loudness level and into little-endian bytes, and converts byte
 * counts to milliseconds at 48,000 two-byte samples per second.
 */
package com.rendavo.mobile.capture

import kotlin.math.sqrt

internal object PcmAudio {
    private const val BYTES_PER_SECOND = 48_000L * 2L

    private const val BYTES_PER_SAMPLE = 2
    private const val MAX_PCM_16 = 32768.0

    fun calculateLevel(buffer: ShortArray, read: Int): Double {
        if (read <= 0) {
            return 0.0
        }
        var total = 0.0
        for (index in 0 until read) {
            val sample = buffer[index] / MAX_PCM_16
            total += sample * sample
        }
        // The level is the RMS of the samples divided by 32768, so a constant 16384 gives 0.5;
        // coerceIn keeps the result within 0 to 1.
        return sqrt(total / read).coerceIn(0.0, 1.0)
    }

    // Writes the samples as little-endian 16-bit PCM.
    fun writeBytes(buffer: ShortArray, read: Int, target: ByteArray): Int {
        require(target.size >= read * BYTES_PER_SAMPLE) { "PCM target buffer is too small." }
        var index = 0
        for (sampleIndex in 0 until read) {
            val sample = buffer[sampleIndex].toInt()
            target[index] = (sample and 0xFF).toByte()
            target[index + 1] = ((sample shr 8) and 0xFF).toByte()
            index += BYTES_PER_SAMPLE
        }
        return index
    }

    /**
     * 96,000 bytes give 1,000 ms, and integer division truncates, so 95 bytes give 0.
     */
    fun bytesToDurationMs(bytes: Long): Long = bytes * 1_000L / BYTES_PER_SECOND
}
