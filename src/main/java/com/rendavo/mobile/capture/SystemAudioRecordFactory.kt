/*
 * Turns a screen-capture permission result into either a ready system-audio recorder or a coded
 * failure. create checks the Intent, obtains a MediaProjection, and registers a stop callback on
 * the main looper. It then builds a 48 kHz mono 16-bit AudioRecord tied to a playback-capture
 * configuration for that projection. On success the projection, record and callback go together
 * into SystemAudioCapture. If building the record fails, the callback is removed and the
 * projection stopped before returning. Platform exceptions become null, and then one of the fixed
 * failure values in the companion.
 */
package com.rendavo.mobile.capture

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper

internal class SystemAudioRecordFactory(
    private val context: Context
) {
    fun create(
        resultCode: Int,
        resultData: Intent?,
        onProjectionStopped: () -> Unit
    ): SystemAudioCaptureResult {
        // A null Intent fails before any projection is requested, so there is nothing to clean up
        // on this path.
        if (resultData == null) {
            return failure(
                "media_projection_missing",
                "Audio sharing permission is missing. Start the session again and allow audio access."
            )
        }

        // A null here means getMediaProjection threw SecurityException or IllegalStateException;
        // both map to the shared projectionFailure value.
        val projection = createProjection(
            resultCode = resultCode,
            resultData = resultData
        ) ?: return projectionFailure

        val callback = projectionCallback(onProjectionStopped)
        // Registered before the record is built, so a stop that happens during setup still reaches
        // the caller; the Handler delivers onStop on the main thread.
        projection.registerCallback(callback, Handler(Looper.getMainLooper()))

        when (val result = createAudioRecord(projection)) {
            is AudioRecordResult.Ready -> {
                return SystemAudioCaptureResult.Ready(
                    SystemAudioCapture(
                        projection = projection,
                        record = result.record,
                        projectionCallback = callback
                    )
                )
            }
            is AudioRecordResult.Failure -> {
                // Unregistering before stopping keeps onProjectionStopped from firing for a stop
                // this method causes itself.
                projection.unregisterCallback(callback)
                projection.stopSafely()
                return failure(result.code, result.message)
            }
        }
    }

    private fun createProjection(
        resultCode: Int,
        resultData: Intent
    ): MediaProjection? {
        val manager =
            context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        return try {
            manager.getMediaProjection(resultCode, resultData)
        } catch (_: SecurityException) {
            null
        } catch (_: IllegalStateException) {
            null
        }
    }

    private fun createAudioRecord(projection: MediaProjection): AudioRecordResult {
        // getMinBufferSize returns ERROR or ERROR_BAD_VALUE when it cannot size a buffer for this
        // format; both become audio_capture_unsupported.
        val minBufferBytes =
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBufferBytes == AudioRecord.ERROR || minBufferBytes == AudioRecord.ERROR_BAD_VALUE) {
            return AudioRecordResult.Failure(
                "audio_capture_unsupported",
                "System audio is unavailable on this device. Choose Mic instead."
            )
        }

        // The buffer is never smaller than MIN_BUFFER_BYTES: a device minimum of 3840 bytes gives
        // 7680, while a larger minimum is used as is.
        val record = buildRecord(
            bufferBytes = maxOf(minBufferBytes, MIN_BUFFER_BYTES),
            playbackConfig = playbackCaptureConfiguration(projection)
        ) ?: return recordFailure

        // build can return a record that failed to initialize; it is released here before the
        // failure is returned.
        return if (record.state == AudioRecord.STATE_INITIALIZED) {
            AudioRecordResult.Ready(record)
        } else {
            record.release()
            recordFailure
        }
    }

    // Captures media, game and untagged playback from other apps.
    private fun playbackCaptureConfiguration(projection: MediaProjection): AudioPlaybackCaptureConfiguration =
        AudioPlaybackCaptureConfiguration.Builder(projection)
            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
            .addMatchingUsage(AudioAttributes.USAGE_GAME)
            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
            .build()

    private fun buildRecord(
        bufferBytes: Int,
        playbackConfig: AudioPlaybackCaptureConfiguration
    ): AudioRecord? =
        try {
            // Any of the four caught exceptions yields null, which createAudioRecord turns into
            // recordFailure.
            AudioRecord.Builder()
                .setAudioFormat(audioFormat())
                .setBufferSizeInBytes(bufferBytes)
                .setAudioPlaybackCaptureConfig(playbackConfig)
                .build()
        } catch (_: SecurityException) {
            null
        } catch (_: UnsupportedOperationException) {
            null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: IllegalStateException) {
            null
        }

    /**
     * These values match the ones passed to getMinBufferSize, so the computed minimum applies to
     * the record actually built.
     */
    private fun audioFormat(): AudioFormat =
        AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

    /**
     * Forwards the platform stop event to the caller's lambda and touches no other state.
     */
    private fun projectionCallback(onStopped: () -> Unit): MediaProjection.Callback =
        object : MediaProjection.Callback() {
            override fun onStop() {
                onStopped()
            }
        }

    private fun failure(code: String, message: String): SystemAudioCaptureResult.Failure =
        SystemAudioCaptureResult.Failure(code = code, message = message)

    /**
     * Lets the record-building step report a record or a code and message without needing the
     * projection.
     */
    private sealed interface AudioRecordResult {
        data class Ready(val record: AudioRecord) : AudioRecordResult
        data class Failure(val code: String, val message: String) : AudioRecordResult
    }

    private companion object {
        val projectionFailure = failureStatic(
            "media_projection_failed",
            "Audio sharing permission expired. Start the session again and allow audio access."
        )
        val recordFailure = AudioRecordResult.Failure(
            "audio_capture_unsupported",
            "This app blocks system audio capture. Choose Mic or Both."
        )
        const val BYTES_PER_SAMPLE = 2
        const val FRAME_SAMPLES = 960
        /**
         * 960 samples × 2 bytes × 4 = 7680 bytes; at 48000 Hz mono that is 3840 samples, about 80
         * ms, or four 20 ms frames.
         */
        const val MIN_BUFFER_BYTES = FRAME_SAMPLES * BYTES_PER_SAMPLE * 4
        const val SAMPLE_RATE = 48000

        private fun failureStatic(code: String, message: String): SystemAudioCaptureResult.Failure =
            SystemAudioCaptureResult.Failure(code = code, message = message)
    }
}
