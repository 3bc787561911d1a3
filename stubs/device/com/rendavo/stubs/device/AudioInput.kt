// Stand-in for what a phone's microphone and its playing apps sound like: one chosen input (a WAV
// file or silence) that ShadowAudioRecord's source reads from, 48 kHz mono 16-bit. A WAV must be
// 16-bit PCM; other rates and channel counts are mixed down to mono and resampled to 48 kHz.
// A looping input starts again at its end; otherwise silence follows (see finished).
package com.rendavo.stubs.device

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioInput private constructor(val name: String, private val samples: ShortArray, private val loop: Boolean) {
    private var position = 0

    val finished: Boolean get() = !loop && position >= samples.size

    @Synchronized
    internal fun read(into: ShortArray, offset: Int, count: Int) {
        for (i in offset until offset + count) {
            if (loop && position == samples.size) position = 0
            into[i] = if (position < samples.size) samples[position++] else 0
        }
    }

    companion object {
        const val SAMPLE_RATE = 48_000

        fun silence() = AudioInput("silence", ShortArray(0), loop = false)

        /** Throws IllegalArgumentException, naming the file, if it is not a 16-bit PCM WAV. */
        fun wav(file: File, loop: Boolean): AudioInput {
            val data = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            fun fail(why: String): Nothing = throw IllegalArgumentException("$file: $why; a 16-bit PCM WAV is needed")
            if (data.remaining() < 12 || data.getInt(0) != 0x46464952 || data.getInt(8) != 0x45564157) fail("not a WAV file")
            var channels = 0
            var rate = 0
            var pcm: ByteBuffer? = null
            var at = 12
            while (at + 8 <= data.limit()) {
                val id = data.getInt(at)
                // A size past the end (truncated file, or a stream's 0xFFFFFFFF) means "to the end".
                val size = data.getInt(at + 4).let { if (it < 0 || it > data.limit() - at - 8) data.limit() - at - 8 else it }
                if (id == 0x20746d66) { // "fmt "
                    val format = data.getShort(at + 8).toInt() and 0xffff
                    channels = data.getShort(at + 10).toInt()
                    rate = data.getInt(at + 12)
                    val bits = data.getShort(at + 22).toInt()
                    if ((format != 1 && format != 0xfffe) || bits != 16) fail("format $format with $bits-bit samples")
                } else if (id == 0x61746164) { // "data"
                    pcm = data.duplicate().position(at + 8).limit(at + 8 + size).slice()
                        .order(ByteOrder.LITTLE_ENDIAN)
                }
                at += 8 + size + (size and 1)
            }
            if (pcm == null || channels <= 0 || rate <= 0) fail("no fmt or data chunk")
            val frames = pcm.remaining() / (2 * channels)
            val mono = FloatArray(frames) { f -> (0 until channels).sumOf { pcm.getShort((f * channels + it) * 2).toInt() }.toFloat() / channels }
            // Linear interpolation to 48 kHz.
            val out = ShortArray((frames.toLong() * SAMPLE_RATE / rate).toInt()) { i ->
                val pos = i.toDouble() * rate / SAMPLE_RATE
                val j = pos.toInt()
                val next = if (j + 1 < frames) mono[j + 1] else mono[j]
                (mono[j] + (next - mono[j]) * (pos - j)).toInt().toShort()
            }
            return AudioInput(file.name, out, loop)
        }
    }
}
