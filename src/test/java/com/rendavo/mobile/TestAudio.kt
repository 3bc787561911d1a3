package com.rendavo.mobile

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Writes a 48 kHz mono 16-bit WAV of [bursts] tones of [onMs], each followed by [offMs] of silence. */
fun toneBurstsWav(file: File, bursts: Int = 3, onMs: Int = 400, offMs: Int = 1_200, hz: Double = 440.0): File {
    val rate = 48_000
    // The total length covers every burst and its gap. With the defaults that is 3 × 1,600 ms × 48
    // samples per ms = 230,400 samples, about 4.8 s.
    val samples = ShortArray(bursts * (onMs + offMs) * rate / 1_000)
    for (burst in 0 until bursts) {
        val start = burst * (onMs + offMs) * rate / 1_000
        for (index in 0 until onMs * rate / 1_000) {
            // The amplitude of 8,000 stays well inside the 16-bit range.
            samples[start + index] = (8_000 * sin(2 * PI * hz * index / rate)).toInt().toShort()
        }
    }
    val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { data.putShort(it) }
    // The header fields are: chunk size 36 plus the data bytes, fmt size 16, PCM format 1, one
    // channel, the rate, a byte rate of rate × 2, a block align of 2 and 16 bits per sample.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.capacity()).put("WAVE".toByteArray())
        .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
        .putShort(2).putShort(16).put("data".toByteArray()).putInt(data.capacity())
    file.writeBytes(header.array() + data.array())
    return file
}
