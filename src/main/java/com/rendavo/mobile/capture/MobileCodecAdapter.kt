/*
 * Declares a blocking codec lifecycle: start, exchange of input and output buffers with
 * microsecond timeouts, then stop and release; the constants are buffer flag bits.
 */
package com.rendavo.mobile.capture

/** Synchronous codec operations behind an interface. */
internal interface MobileCodecAdapter {
    fun start()
    fun dequeueInputBuffer(timeoutUs: Long): Int
    fun queueInputBuffer(index: Int, bytes: ByteArray, presentationTimeUs: Long, flags: Int)
    fun dequeueOutputBuffer(timeoutUs: Long): MobileCodecOutput
    fun stop()
    fun release()

    companion object {
        const val BUFFER_FLAG_CODEC_CONFIG = 2
        const val BUFFER_FLAG_END_OF_STREAM = 4
    }
}
