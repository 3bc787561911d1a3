/*
 * Opens a 48 kHz mono 16-bit PCM AudioRecord from the voice-recognition source. It returns Ready
 * holding the record, or Failure with code "microphone_unsupported" and a message for the user.
 * Failure can come from three checks in order: the minimum-buffer query, the builder throwing, and
 * the built record not being initialized. On Ready, the caller receives an initialized record that
 * this factory has not released.
 */
package com.rendavo.mobile.capture

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

class MicrophoneAudioRecordFactory {
    fun create(): MicrophoneAudioRecordResult {
        val minBuffer = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize signals errors through these return codes, so the value must be checked
        // before it is used as a size.
        if (minBuffer == AudioRecord.ERROR_BAD_VALUE || minBuffer == AudioRecord.ERROR) {
            return failure(
                "microphone_unsupported",
                "The microphone is unavailable on this device. Choose System audio.",
            )
        }

        // If the device minimum is 3840, the buffer becomes 7680 bytes (960 × 2 × 4). A device
        // minimum above 7680 is used as is.
        val bufferBytes = maxOf(minBuffer, MIN_BUFFER_BYTES)
        // Each builder exception maps to the same failure, so no exception from building escapes
        // to the caller.
        val record = try {
            AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(audioFormat())
                .setBufferSizeInBytes(bufferBytes)
                .build()
        } catch (_: SecurityException) {
            return failure(
                "microphone_unsupported",
                "Interpreter could not open the microphone. Close other recording apps and try again.",
            )
        } catch (_: UnsupportedOperationException) {
            return failure(
                "microphone_unsupported",
                "Interpreter could not open the microphone. Close other recording apps and try again.",
            )
        } catch (_: IllegalArgumentException) {
            return failure(
                "microphone_unsupported",
                "Interpreter could not open the microphone. Close other recording apps and try again.",
            )
        } catch (_: IllegalStateException) {
            return failure(
                "microphone_unsupported",
                "Interpreter could not open the microphone. Close other recording apps and try again.",
            )
        }

        // Building can succeed without the record being usable. The record is released here
        // because it is not returned.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return failure(
                "microphone_unsupported",
                "Interpreter could not start the microphone. Choose System audio or restart the app.",
            )
        }

        return MicrophoneAudioRecordResult.Ready(record)
    }

    private fun audioFormat(): AudioFormat = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(SAMPLE_RATE)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .build()

    private fun failure(code: String, message: String) = MicrophoneAudioRecordResult.Failure(code, message)

    private companion object {
        const val SAMPLE_RATE = 48_000
        // 960 samples at 48,000 per second is 20 ms.
        const val FRAME_SAMPLES = 960
        const val BYTES_PER_SAMPLE = 2
        // Room for four 20 ms mono frames.
        const val MIN_BUFFER_BYTES = FRAME_SAMPLES * BYTES_PER_SAMPLE * 4
    }
}
