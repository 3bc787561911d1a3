/*
 * Turns each transcript update into one emitted event. Original-language updates become
 * "partialTranscript" or "finalTranscript" events keyed by segmentId, and translations become
 * "translation" events keyed by sourceSegmentId. Both kinds share one common field map.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.soniox.SonioxTextKind
import com.rendavo.mobile.soniox.SonioxTextUpdate

class CaptureTranscriptEmitter(
    private val emit: (type: String, values: Map<String, Any?>) -> Unit,
    private val markActivity: () -> Unit,
) {
    fun emitUpdates(updates: List<SonioxTextUpdate>) {
        updates.forEach { update ->
            if (update.kind == SonioxTextKind.ORIGINAL) {
                emitOriginal(update)
            } else {
                emitTranslation(update)
            }
        }
    }

    private fun emitOriginal(update: SonioxTextUpdate) {
        emit(
            if (update.isEndpoint) "finalTranscript" else "partialTranscript",
            commonValues(update) + ("segmentId" to update.segmentId),
        )
        // Only original updates whose delta holds visible text mark activity. An empty delta or
        // one like " " does not, and translations never do.
        if (update.finalTextDelta.any { ch -> !ch.isWhitespace() }) markActivity()
    }

    private fun emitTranslation(update: SonioxTextUpdate) {
        emit(
            "translation",
            commonValues(update) + ("sourceSegmentId" to update.sourceSegmentId),
        )
    }

    /**
     * Some fields are renamed on the way out: isEndpoint is sent as isFinal, and startMs/endMs are
     * sent as audioStartMs/audioEndMs.
     */
    private fun commonValues(update: SonioxTextUpdate): Map<String, Any?> = mapOf(
        "text" to update.text,
        "finalText" to update.finalText,
        "nonFinalText" to update.nonFinalText,
        "finalTextDelta" to update.finalTextDelta,
        "isFinal" to update.isEndpoint,
        "speaker" to update.speaker,
        "language" to update.language,
        "sourceLanguage" to update.sourceLanguage,
        "audioStartMs" to update.startMs,
        "audioEndMs" to update.endMs,
        "finalAudioProcessedMs" to update.finalAudioProcessedMs,
        "totalAudioProcessedMs" to update.totalAudioProcessedMs,
    )
}
