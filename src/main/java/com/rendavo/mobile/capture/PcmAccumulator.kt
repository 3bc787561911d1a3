/*
 * Collects PCM bytes in a growable array so callers can append chunks of any size, zero-pad up to
 * a size, and take fixed-size frames from the front. The backing array only grows; take copies the
 * frame out and shifts the remaining bytes down to index zero.
 */
package com.rendavo.mobile.capture

internal class PcmAccumulator {
    private var bytes = ByteArray(0)
    private var length = 0

    val size: Int
        get() = length

    fun append(source: ByteArray, byteCount: Int) {
        ensureCapacity(length + byteCount)
        source.copyInto(
            destination = bytes,
            destinationOffset = length,
            startIndex = 0,
            endIndex = byteCount,
        )
        length += byteCount
    }

    fun padTo(targetSize: Int) {
        if (length >= targetSize) {
            return
        }
        ensureCapacity(targetSize)
        bytes.fill(0, fromIndex = length, toIndex = targetSize)
        length = targetSize
    }

    fun take(byteCount: Int): ByteArray {
        check(byteCount <= length)
        val frame = bytes.copyOfRange(0, byteCount)
        bytes.copyInto(
            destination = bytes,
            destinationOffset = 0,
            startIndex = byteCount,
            endIndex = length,
        )
        length -= byteCount
        return frame
    }

    private fun ensureCapacity(required: Int) {
        if (bytes.size >= required) {
            return
        }
        // Grows to at least 1,024 bytes and otherwise doubles; for example, size 1,024 needing
        // 1,500 becomes 2,048, while needing 5,000 jumps straight to 5,000.
        bytes = bytes.copyOf(maxOf(required, maxOf(1_024, bytes.size * 2)))
    }
}
