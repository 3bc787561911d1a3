package com.rendavo.mobile.capture

/** Shared encoder input/output format; encoder pre-skip is applied explicitly in granule math. */
object MobileOpusArchiveFormat {
    const val INPUT_SAMPLE_RATE = 48_000
    const val CHANNELS = 1
    const val PCM_BYTES_PER_SAMPLE = 2
    /** 20 ms of mono PCM at 48 kHz. */
    const val PCM_FRAME_SAMPLES = 960
    /**
     * 960 samples × 2 bytes = 1920 bytes.
     */
    const val PCM_FRAME_BYTES = PCM_FRAME_SAMPLES * PCM_BYTES_PER_SAMPLE
    const val OPUS_PRE_SKIP = 312L
    // Presentation times are expressed in microseconds.
    private const val MICROS_PER_SECOND = 1_000_000L

    /**
     * Mono 16-bit PCM: 1920 bytes gives 960 samples; an odd trailing byte is dropped.
     */
    fun samplesForBytes(byteCount: Int): Long = byteCount.toLong() / PCM_BYTES_PER_SAMPLE
    /**
     * 960 samples gives 20_000 µs.
     */
    fun presentationTimeUs(submittedSamples: Long): Long = submittedSamples * MICROS_PER_SECOND / INPUT_SAMPLE_RATE
    /**
     * 960 original samples gives granule 1272.
     */
    fun granuleForSamples(originalSamples: Long): Long = originalSamples + OPUS_PRE_SKIP
}
