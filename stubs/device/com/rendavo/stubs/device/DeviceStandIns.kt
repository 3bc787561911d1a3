// The one place that installs the device stand-ins (for the start and the tests, inside Robolectric):
// the "AndroidKeyStore" provider, the microphone and playback-capture audio sources, the Opus encoder,
// and a fresh screen-capture consent. It also holds the user's controls: screen-capture consent,
// revoke, and what the microphone and the system audio hear. Playback capture itself is the
// ShadowPlaybackCaptureBuilder shadow, named in robolectric.properties.
package com.rendavo.stubs.device

import android.content.Intent
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.util.Collections
import java.util.WeakHashMap

object DeviceStandIns {
    /** What the microphone (any record other than playback capture) hears; changes apply to live records. */
    @Volatile var microphone: AudioInput = AudioInput.silence()
    /** What playback capture (REMOTE_SUBMIX records) hears. */
    @Volatile var systemAudio: AudioInput = AudioInput.silence()

    private val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, PacedSource>())

    /** Call inside Robolectric before the app runs (each test's setup, or once in the start). */
    fun install() {
        StandInKeyStore.install()
        ScreenCaptureConsent.reset()
        microphone = AudioInput.silence()
        systemAudio = AudioInput.silence()
        sources.clear()
        ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { PacedSource(record) } }
        // Opus stand-in: holds up to the app's 3,840-byte input; each packet is its input frame (pass-through).
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_AUDIO_OPUS,
            ShadowMediaCodec.CodecConfig(OPUS_BUFFER_BYTES, OPUS_BUFFER_BYTES) { input, output -> output.put(input) },
        )
    }

    /** The user's "allow" on the screen-capture consent: the result data to deliver with RESULT_OK. */
    fun allowScreenCapture(): Intent = ScreenCaptureConsent.allowIntent()

    /** The user's "stop sharing": returns how many live projections were stopped. */
    fun revokeScreenCapture(): Int = ScreenCaptureConsent.revokeAll()

    private const val OPUS_BUFFER_BYTES = 3_840
    // A reader further behind than this loses the older audio, as a device's record buffer overruns.
    private const val MAX_LAG_NANOS = 100_000_000L

    // One record's samples, from the current input for its kind, returned no faster than real time.
    private class PacedSource(record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private val system = record.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX
        private val nanosPerSample = 1e9 / (record.sampleRate * record.channelCount)
        private var dueNanos = 0.0

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            val now = System.nanoTime().toDouble()
            dueNanos = if (dueNanos == 0.0) now else maxOf(dueNanos, now - MAX_LAG_NANOS)
            dueNanos += size * nanosPerSample
            val waitNanos = (dueNanos - System.nanoTime()).toLong()
            if (waitNanos > 0) {
                try {
                    Thread.sleep(waitNanos / 1_000_000, (waitNanos % 1_000_000).toInt())
                } catch (_: InterruptedException) {
                    // The record is being stopped: nothing more is read.
                    Thread.currentThread().interrupt()
                    return 0
                }
            }
            (if (system) systemAudio else microphone).read(data, offset, size)
            return size
        }
    }
}
