/*
 * Links a transcript archive to numbered audio-sync segments. Starting a segment resets the
 * transcript and starts sync using the current credentials and segment index. Finishing a segment
 * passes the transcript's JSON snapshot to stop sync and then advances the index. startSession
 * resets the index to 0, and clear resets both the transcript and the index.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.soniox.SonioxTextUpdate

internal class MobileArchiveCoordinator(
    private val credentials: () -> BillingSessionCredentials,
    private val startAudioSync: (apiBaseUrl: String, authToken: String, sessionId: String, segmentIndex: Int) -> Unit,
    private val stopAudioSync: (
        transcriptSnapshotJson: String,
        forceComplete: Boolean,
        onComplete: (MobileArchiveResult) -> Unit,
    ) -> Unit,
) {
    constructor(
        resources: CaptureServiceResources,
        credentials: () -> BillingSessionCredentials,
    ) : this(
        credentials = credentials,
        startAudioSync = resources::startAudioSync,
        stopAudioSync = resources::stopAudioSync,
    )

    private val transcript = MobileTranscriptArchive()
    private var segmentIndex = 0

    fun startSession() {
        segmentIndex = 0
        startSegment()
    }

    fun startSegment() {
        transcript.reset()
        val credentials = credentials()
        // If any credential is null, the segment starts no sync, but the transcript has already
        // been reset.
        val sessionId = credentials.sessionId ?: return
        val apiBaseUrl = credentials.apiBaseUrl ?: return
        val authToken = credentials.authToken ?: return
        // Sync only starts for indexes 0 through 1023. Later segments still reset the transcript.
        if (segmentIndex > MAX_SEGMENT_INDEX) return
        startAudioSync(apiBaseUrl, authToken, sessionId, segmentIndex)
    }

    fun finishSegment(
        forceComplete: Boolean,
        onComplete: (MobileArchiveResult) -> Unit = {},
    ) {
        stopAudioSync(transcript.snapshotJson(), forceComplete, onComplete)
        // The index advances even when the segment never started sync.
        segmentIndex += 1
    }

    fun apply(updates: List<SonioxTextUpdate>) {
        transcript.apply(updates)
    }

    fun applyClickTranslation(segmentId: String, translation: String) {
        transcript.applyClickTranslation(segmentId, translation)
    }

    fun clear() {
        transcript.reset()
        segmentIndex = 0
    }

    private companion object {
        const val MAX_SEGMENT_INDEX = 1023
    }
}
