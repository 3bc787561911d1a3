/*
 * Result of opening the microphone: a ready AudioRecord, or a failure code with a user-facing
 * message.
 */
package com.rendavo.mobile.capture

import android.media.AudioRecord

sealed interface MicrophoneAudioRecordResult {
    data class Ready(val record: AudioRecord) : MicrophoneAudioRecordResult

    data class Failure(
        val code: String,
        val message: String,
    ) : MicrophoneAudioRecordResult
}
