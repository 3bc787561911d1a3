/*
 * Sums two sample buffers over the shortest of the two reads and the target, scales the sums
 * uniformly when they would clip, and returns the number of mixed samples.
 */
package com.rendavo.mobile.capture

import kotlin.math.abs
import kotlin.math.roundToInt

internal object PcmMixer {
    fun mix(
        first: ShortArray,
        firstRead: Int,
        second: ShortArray,
        secondRead: Int,
        target: ShortArray,
    ): Int {
        val totalRead = minOf(firstRead, secondRead, target.size)
        if (totalRead <= 0) {
            return 0
        }

        var peak = 0
        for (index in 0 until totalRead) {
            // The sums are Int, so two full-scale samples give a peak of 65,534 without overflow;
            // that gives a scale of 0.5 and an output of 32,767.
            peak = maxOf(peak, abs(first[index] + second[index]))
        }
        // Scale the whole mix down uniformly when the summed peak would clip.
        val scale = if (peak > Short.MAX_VALUE.toInt()) {
            Short.MAX_VALUE.toDouble() / peak.toDouble()
        } else {
            1.0
        }
        for (index in 0 until totalRead) {
            target[index] = ((first[index] + second[index]) * scale)
                .roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        return totalRead
    }
}
