/*
 * Maps per-stream timings onto one clock that spans successive streams. toCumulative keeps the
 * furthest final and total positions seen in the current stream and shifts them, along with token
 * times, by offsetMs. finishStream moves offsetMs forward by the stream's length and resets the
 * per-stream counters.
 */
package com.rendavo.mobile.soniox

internal class SonioxStreamTimeline(
    private val bytesPerSecond: Long = SONIOX_PCM_BYTES_PER_SECOND,
) {
    private var offsetMs = 0L
    private var streamFinalMs = 0L
    private var streamTotalMs = 0L
    private var streamSentBytes = 0L

    init {
        require(bytesPerSecond > 0)
    }

    fun recordSentAudio(byteCount: Int) {
        require(byteCount >= 0)
        streamSentBytes += byteCount.toLong()
    }

    fun toCumulative(result: SonioxResult): SonioxResult {
        val tokenEndMs = result.tokens.mapNotNull(SonioxToken::endMs).maxOrNull() ?: 0L
        streamFinalMs = maxOf(streamFinalMs, result.finalAudioProcessedMs)
        // Total never drops below final or the latest token end, and each of the two values only
        // grows within a stream.
        streamTotalMs = maxOf(
            streamTotalMs,
            result.totalAudioProcessedMs,
            streamFinalMs,
            tokenEndMs,
        )
        return result.copy(
            tokens = result.tokens.map(::offsetToken),
            finalAudioProcessedMs = offsetMs + streamFinalMs,
            totalAudioProcessedMs = offsetMs + streamTotalMs,
        )
    }

    fun finishStream(): SonioxCumulativeProgress {
        val sentMs = streamSentBytes * 1_000 / bytesPerSecond
        // The stream length is the largest of the final position, the total position and the
        // duration of sent audio. For example, 96,000 bytes at 96,000 bytes per second gives 1,000
        // ms, even if the server reported only 800 ms.
        offsetMs += maxOf(streamFinalMs, streamTotalMs, sentMs)
        streamFinalMs = 0L
        streamTotalMs = 0L
        streamSentBytes = 0L
        return SonioxCumulativeProgress(offsetMs, offsetMs)
    }

    private fun offsetToken(token: SonioxToken): SonioxToken = token.copy(
        startMs = token.startMs?.plus(offsetMs),
        endMs = token.endMs?.plus(offsetMs),
    )
}
