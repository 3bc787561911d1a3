/*
 * Wraps a MediaCodec Opus encoder behind MobileCodecAdapter. start configures 48 kHz, the archive
 * format's channel count, a 48 kbps bit rate and a 3,840-byte input limit, then starts the codec.
 * Callers dequeue an input index and queue PCM bytes at that index, then poll output. Each output
 * buffer is copied into a fresh array and released at once, so the returned bytes stay valid after
 * the codec reuses its buffer. stop and release pass straight through to the codec.
 */
package com.rendavo.mobile.capture

import android.media.MediaCodec
import android.media.MediaFormat

internal class AndroidOpusCodecAdapter : MobileCodecAdapter {
  private val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)

  override fun start() {
    val format = MediaFormat.createAudioFormat(
      MediaFormat.MIMETYPE_AUDIO_OPUS,
      OPUS_SAMPLE_RATE_HZ,
      MobileOpusArchiveFormat.CHANNELS,
    )
    format.setInteger(MediaFormat.KEY_BIT_RATE, OPUS_BIT_RATE)
    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, OPUS_MAX_INPUT_BYTES)
    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    codec.start()
  }

  override fun dequeueInputBuffer(timeoutUs: Long): Int =
    codec.dequeueInputBuffer(timeoutUs)

  override fun queueInputBuffer(
    index: Int,
    bytes: ByteArray,
    presentationTimeUs: Long,
    flags: Int,
  ) {
    val buffer = checkNotNull(codec.getInputBuffer(index))
    // Clearing resets position to 0, so the bytes land at offset 0, which matches the offset
    // passed to queueInputBuffer.
    buffer.clear()
    buffer.put(bytes)
    codec.queueInputBuffer(index, 0, bytes.size, presentationTimeUs, flags)
  }

  override fun dequeueOutputBuffer(timeoutUs: Long): MobileCodecOutput {
    val info = MediaCodec.BufferInfo()
    val index = codec.dequeueOutputBuffer(info, timeoutUs)
    // A format change is reported separately. Every other negative index, such as a timeout, maps
    // to Unavailable.
    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      return MobileCodecOutput.FormatChanged
    }
    if (index < 0) {
      return MobileCodecOutput.Unavailable
    }

    val bytes: ByteArray
    // Zero-size outputs, such as a buffer that only carries flags, become an empty array but still
    // return their flags.
    if (info.size > 0) {
      val buffer = checkNotNull(codec.getOutputBuffer(index))
      buffer.position(info.offset)
      buffer.limit(info.offset + info.size)
      bytes = ByteArray(info.size).also(buffer::get)
    } else {
      bytes = ByteArray(0)
    }
    codec.releaseOutputBuffer(index, false)
    return MobileCodecOutput.Buffer(bytes, info.flags)
  }

  override fun stop() {
    codec.stop()
  }

  override fun release() {
    codec.release()
  }

  private companion object {
    const val OPUS_SAMPLE_RATE_HZ = 48_000
    const val OPUS_BIT_RATE = 48_000
    const val OPUS_MAX_INPUT_BYTES = 3_840
  }
}
