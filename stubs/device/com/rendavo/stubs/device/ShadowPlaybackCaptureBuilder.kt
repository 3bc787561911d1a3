// Stand-in for the platform's playback-capture audio policy, which Robolectric cannot register:
// a shadow of AudioRecord.Builder whose private buildAudioPlaybackCaptureRecord() builds a plain
// REMOTE_SUBMIX record with the builder's format and buffer size (fed by DeviceStandIns.systemAudio).
// Registered through src/test/resources/robolectric.properties (shadows=).
package com.rendavo.stubs.device

import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(AudioRecord.Builder::class)
class ShadowPlaybackCaptureBuilder {
    @RealObject private lateinit var builder: AudioRecord.Builder

    @Implementation
    fun buildAudioPlaybackCaptureRecord(): AudioRecord {
        val config = ReflectionHelpers.getField<AudioPlaybackCaptureConfiguration>(builder, "mAudioPlaybackCaptureConfiguration")
        // A device refuses the audio policy of a projection that was stopped or revoked.
        if (!config.mediaProjection.projection.isValid) throw UnsupportedOperationException("could not register audio policy")
        val format = ReflectionHelpers.getField<AudioFormat>(builder, "mFormat")
        return AudioRecord(
            MediaRecorder.AudioSource.REMOTE_SUBMIX,
            format.sampleRate,
            format.channelMask,
            format.encoding,
            ReflectionHelpers.getField(builder, "mBufferSizeInBytes"),
        )
    }
}
