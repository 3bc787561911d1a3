/*
 * Turns raw PCM into an Ogg Opus stream: encode() buffers bytes, cuts them into fixed-size frames,
 * feeds them to the codec and wraps each encoded packet in Ogg pages with a granule position.
 * start() must run first; it starts the codec and returns the Ogg header pages. finish() pads and
 * flushes the last frame, queues end-of-stream and drains until the codec signals it, all under
 * one shared deadline. release() may be called at any point to stop and free the codec.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.capture.MobileCodecAdapter.Companion.BUFFER_FLAG_CODEC_CONFIG
import com.rendavo.mobile.capture.MobileCodecAdapter.Companion.BUFFER_FLAG_END_OF_STREAM
import com.rendavo.mobile.capture.MobileOpusArchiveFormat.PCM_FRAME_BYTES
import com.rendavo.mobile.capture.MobileOpusArchiveFormat.PCM_FRAME_SAMPLES

internal class MobileOpusOggEncoder(
    private val codec: MobileCodecAdapter = AndroidOpusCodecAdapter(),
    private val nanoTime: () -> Long = System::nanoTime,
    private val finishTimeoutNs: Long = ENCODER_FINISH_TIMEOUT_NS,
) : MobileArchiveEncoder {
    /**
     * Holds PCM not yet submitted; a partial frame waits here until more bytes arrive or finish()
     * pads it.
     */
    private val pcm = PcmAccumulator()
    private val ogg = MobileOggPageWriter()
    /**
     * Counts only the samples of whole frames queued to the codec, padding included; it sets each
     * input presentation time.
     */
    private var submittedSamples = 0L
    /**
     * Advances by one frame per encoded audio packet, so granule positions assume one packet per
     * input frame.
     */
    private var encodedOutputSamples = 0L
    /**
     * Counts only the samples callers supplied, without padding; finish() stamps this as the final
     * granule so the stream length matches the real audio.
     */
    private var originalSamples = 0L
    private var started = false
    private var finished = false

    override fun start(): List<ByteArray> {
        check(!started)
        codec.start()
        started = true
        return ogg.headers(
            MobileOpusArchiveFormat.INPUT_SAMPLE_RATE,
            MobileOpusArchiveFormat.CHANNELS,
            MobileOpusArchiveFormat.OPUS_PRE_SKIP,
        )
    }

    override fun encode(bytes: ByteArray, byteCount: Int): List<ByteArray> {
        // Input before start, after finish, or with a byte count outside 1..bytes.size is dropped
        // without error.
        if (!started || finished || byteCount <= 0 || byteCount > bytes.size) return emptyList()
        pcm.append(bytes, byteCount)
        originalSamples += MobileOpusArchiveFormat.samplesForBytes(byteCount)
        return processFrames(false)
    }

    override fun finish(): List<ByteArray> {
        if (!started || finished) return emptyList()
        finished = true
        // One deadline covers all three finish phases, so a slow flush leaves less time for the
        // end-of-stream drain.
        val finishDeadline = nanoTime() + finishTimeoutNs
        val output = mutableListOf<ByteArray>()
        output.addAll(processFrames(true, finishDeadline))
        output.addAll(queueEndOfStream(finishDeadline))
        output.addAll(drainUntilEndOfStream(finishDeadline))
        output.addAll(ogg.finish(MobileOpusArchiveFormat.granuleForSamples(originalSamples)))
        return output
    }

    override fun release() {
        try {
            // A failing stop is swallowed so that release() is still reached.
            if (started) codec.stop()
        } catch (_: RuntimeException) {
        }
        codec.release()
        started = false
    }

    private fun processFrames(final: Boolean, finishDeadline: Long? = null): List<ByteArray> {
        val output = mutableListOf<ByteArray>()
        // On finish a trailing partial frame is padded up to the next frame boundary, e.g. one
        // frame plus 10 bytes becomes two frames.
        if (final && pcm.size % PCM_FRAME_BYTES != 0) {
            pcm.padTo(pcm.size + PCM_FRAME_BYTES - pcm.size % PCM_FRAME_BYTES)
        }
        while (pcm.size >= PCM_FRAME_BYTES) {
            // Outside finish each wait is the fixed input timeout; during finish it shrinks toward
            // the deadline and throws once it passes.
            val timeoutUs = finishDeadline?.let(::remainingTimeoutUs) ?: INPUT_TIMEOUT_US
            val input = codec.dequeueInputBuffer(timeoutUs)
            if (input >= 0) {
                val frame = pcm.take(PCM_FRAME_BYTES)
                codec.queueInputBuffer(
                    input,
                    frame,
                    MobileOpusArchiveFormat.presentationTimeUs(submittedSamples),
                    0,
                )
                submittedSamples += PCM_FRAME_SAMPLES
                output += drainOutput(0).pages
            } else {
                output += drainOutput(0).pages
                // While streaming, a busy codec stops the loop and leftover frames stay buffered;
                // during finish it keeps retrying until the deadline throws.
                if (!final) break
            }
        }
        return output
    }

    private fun queueEndOfStream(finishDeadline: Long): List<ByteArray> {
        val output = mutableListOf<ByteArray>()
        while (true) {
            // Retries until an input buffer frees up, draining output between tries so the codec
            // can release buffers.
            val input = codec.dequeueInputBuffer(remainingTimeoutUs(finishDeadline))
            if (input >= 0) {
                codec.queueInputBuffer(
                    input,
                    ByteArray(0),
                    MobileOpusArchiveFormat.presentationTimeUs(submittedSamples),
                    BUFFER_FLAG_END_OF_STREAM,
                )
                return output
            }
            output += drainOutput(0).pages
        }
    }

    private fun drainUntilEndOfStream(finishDeadline: Long): List<ByteArray> {
        val output = mutableListOf<ByteArray>()
        var result: EncoderDrainResult
        do {
            // Each pass may wait up to the remaining time; the loop ends only on the end-of-stream
            // flag, otherwise the deadline throws.
            result = drainOutput(remainingTimeoutUs(finishDeadline))
            output += result.pages
        } while (!result.endOfStream)
        return output
    }

    private fun drainOutput(timeoutUs: Long): EncoderDrainResult {
        val output = mutableListOf<ByteArray>()
        var firstTimeoutUs = timeoutUs
        while (true) {
            // Only the first dequeue waits; later ones use zero so the call returns as soon as the
            // codec has nothing ready.
            when (val decoded = codec.dequeueOutputBuffer(firstTimeoutUs)) {
                is MobileCodecOutput.Buffer -> {
                    val endOfStream = decoded.flags and BUFFER_FLAG_END_OF_STREAM != 0
                    // Config buffers and empty buffers add no page and do not advance the sample
                    // count.
                    if (decoded.bytes.isNotEmpty() && decoded.flags and BUFFER_FLAG_CODEC_CONFIG == 0) {
                        encodedOutputSamples += PCM_FRAME_SAMPLES
                        val granulePos = MobileOpusArchiveFormat.granuleForSamples(encodedOutputSamples)
                        output += ogg.addAudioPacket(decoded.bytes, granulePos)
                    }
                    if (endOfStream) return EncoderDrainResult(output, endOfStream = true)
                }

                MobileCodecOutput.FormatChanged -> Unit
                // Nothing ready: return what was collected, and callers decide whether to wait
                // again.
                MobileCodecOutput.Unavailable -> return EncoderDrainResult(output, endOfStream = false)
            }
            firstTimeoutUs = 0
        }
    }

    private fun remainingTimeoutUs(finishDeadline: Long): Long {
        val remainingNs = finishDeadline - nanoTime()
        if (remainingNs <= 0L) throw MobileEncoderFinishTimeoutException()
        // Rounds the remaining time up to whole microseconds and caps it at 10 ms; e.g. 1,500 ns
        // gives 2 µs and 50 ms gives 10,000 µs.
        return minOf(INPUT_TIMEOUT_US, (remainingNs + NANOS_PER_MICROSECOND - 1) / NANOS_PER_MICROSECOND)
    }

    private data class EncoderDrainResult(val pages: List<ByteArray>, val endOfStream: Boolean)

    private companion object {
        const val INPUT_TIMEOUT_US = 10_000L
        const val NANOS_PER_MICROSECOND = 1_000L
        const val ENCODER_FINISH_TIMEOUT_NS = 1_000_000_000L
    }
}
