/*
 * Turns successive Soniox token results into text updates for two independent tracks, original and
 * translation. Each track holds committed (final) text plus provisional text, and the provisional
 * text is rebuilt from scratch on every result. reduce splits a result's tokens by kind and runs
 * reduceTrack on the original track before the translation track, then appends finish updates when
 * the result is marked finished. A track closes its segment and resets in three cases: a final
 * boundary token, a token whose speaker or language conflicts with the track's, or finish.
 * Translation segments link to the open original segment, or else to the last completed one.
 */
package com.rendavo.mobile.soniox

/**
 * Reduces Soniox token snapshots into independent original-text and
 * translation-text track updates.
 */
internal class SonioxTranscriptAssembler {
    private val original = Track(SonioxTextKind.ORIGINAL)
    private val translation = Track(SonioxTextKind.TRANSLATION)
    /**
     * Shared by both tracks, so ids are unique across kinds: if the original track opens
     * segment-1, the next translation segment becomes translation-2.
     */
    private var segmentCounter = 0L
    /**
     * Holds the id of the last original segment closed with committed text, so translation tokens
     * that arrive after the original track has reset still link to it.
     */
    private var lastOriginalSegmentId: String? = null

    private fun tokensFor(result: SonioxResult, kind: SonioxTextKind): List<SonioxToken> =
        result.tokens.filter { it.kind == kind }

    private fun Track.metadataChanged(token: SonioxToken): Boolean =
        differs(speaker, token.speaker) || differs(language, token.language)

    /**
     * A null on either side counts as no change, so a token lacking speaker or language never
     * splits a segment.
     */
    private fun differs(current: String?, next: String?): Boolean =
        current != null && next != null && current != next

    private fun Track.observeMetadata(token: SonioxToken) {
        // Only the first non-null value per segment is kept; a conflicting later value is caught
        // earlier by metadataChanged, which splits the segment.
        if (speaker == null) speaker = token.speaker
        if (language == null) language = token.language
        if (sourceLanguage == null) sourceLanguage = token.sourceLanguage
    }

    private fun Track.appendFinal(token: SonioxToken): String {
        val text = textForSegment(token.text)
        committed.append(text)
        // The span of final text is tracked separately so that clearProvisional can roll
        // startMs/endMs back to it, dropping the provisional extent.
        committedStartMs = earliest(committedStartMs, token.startMs)
        committedEndMs = latest(committedEndMs, token.endMs)
        startMs = earliest(startMs, token.startMs)
        endMs = latest(endMs, token.endMs)
        return text
    }

    private fun Track.appendProvisional(token: SonioxToken) {
        provisionalBuilder.append(textForSegment(token.text))
        startMs = earliest(startMs, token.startMs)
        endMs = latest(endMs, token.endMs)
    }

    private fun Track.textForSegment(text: String): String {
        // Leading whitespace is trimmed only from the first piece of a segment: " Hello" becomes
        // "Hello", but a later " world" keeps its space.
        return if (committed.isEmpty() && provisionalBuilder.isEmpty()) text.trimStart() else text
    }

    private fun discardTrackProvisional(
        track: Track,
        finalAudioProcessedMs: Long,
        totalAudioProcessedMs: Long,
    ): SonioxTextUpdate? {
        // Returns null for a track with no provisional text, so callers emit no update for an
        // unchanged track.
        if (track.provisional.isEmpty()) return null
        track.clearProvisional()
        return track.toUpdate(
            delta = "",
            endpoint = false,
            result = progress(finalAudioProcessedMs, totalAudioProcessedMs),
        )
    }

    private fun finishTrack(
        track: Track,
        finalAudioProcessedMs: Long,
        totalAudioProcessedMs: Long,
    ): SonioxTextUpdate? {
        // An empty track, or one never assigned a segment, produces no update.
        if (!track.hasText() || track.segmentId == null) return null
        track.clearProvisional()
        val hasCommittedText = track.hasCommittedText
        // Only committed text makes the update an endpoint; a track holding only provisional text
        // emits an empty update with isEndpoint false, and then reset drops that text.
        val update = track.toUpdate(
            delta = "",
            endpoint = hasCommittedText,
            result = progress(finalAudioProcessedMs, totalAudioProcessedMs),
        )
        // The update is built before reset because reset clears segmentId, which toUpdate
        // requires.
        if (hasCommittedText) rememberCompletedOriginal(track)
        track.reset()
        return update
    }

    private fun sourceSegmentFor(kind: SonioxTextKind): String? =
        if (kind == SonioxTextKind.ORIGINAL) null else original.segmentId ?: lastOriginalSegmentId

    private fun rememberCompletedOriginal(track: Track) {
        if (track.kind == SonioxTextKind.ORIGINAL) {
            lastOriginalSegmentId = track.segmentId
        }
    }

    private fun Track.hasText(): Boolean = committed.isNotEmpty() || provisional.isNotEmpty()

    private fun Track.ensureSegment(nextId: (SonioxTextKind) -> String, sourceSegmentId: String?) {
        // An id is assigned once per segment; reset clears it, so the next token opens a new id.
        if (this.segmentId == null) this.segmentId = nextId(kind)
        if (this.sourceSegmentId == null) this.sourceSegmentId = sourceSegmentId
    }

    private fun nextSegmentId(kind: SonioxTextKind): String {
        segmentCounter += 1L
        val prefix = if (kind == SonioxTextKind.ORIGINAL) "segment" else "translation"
        return "$prefix-$segmentCounter"
    }

    private fun Track.toUpdate(
        delta: String,
        endpoint: Boolean,
        result: SonioxResult,
    ): SonioxTextUpdate =
        SonioxTextUpdate(
            kind = kind,
            segmentId = checkNotNull(segmentId),
            sourceSegmentId = sourceSegmentId,
            text = committed.toString() + provisional,
            finalText = committed.toString(),
            nonFinalText = provisional,
            finalTextDelta = delta,
            isEndpoint = endpoint,
            speaker = speaker,
            language = language,
            sourceLanguage = sourceLanguage,
            startMs = startMs,
            endMs = endMs,
            finalAudioProcessedMs = result.finalAudioProcessedMs,
            totalAudioProcessedMs = result.totalAudioProcessedMs,
        )

    /**
     * Builds a token-less result only to carry audio progress into toUpdate.
     */
    private fun progress(
        finalAudioProcessedMs: Long,
        totalAudioProcessedMs: Long,
    ): SonioxResult =
        SonioxResult(
            tokens = emptyList(),
            finalAudioProcessedMs = finalAudioProcessedMs,
            totalAudioProcessedMs = totalAudioProcessedMs,
            finished = false,
        )

    private fun Track.clearProvisional() {
        provisionalBuilder.clear()
        startMs = committedStartMs
        endMs = committedEndMs
    }

    private fun Track.reset() {
        committed.clear()
        provisionalBuilder.clear()
        segmentId = null
        sourceSegmentId = null
        speaker = null
        language = null
        sourceLanguage = null
        startMs = null
        endMs = null
        committedStartMs = null
        committedEndMs = null
    }

    /**
     * Boundary markers are never appended as text, but a final marker anywhere in a result closes
     * both tracks.
     */
    private fun isBoundaryToken(text: String): Boolean = text == "<end>" || text == "<fin>"

    private fun earliest(current: Long?, candidate: Long?): Long? =
        when {
            candidate == null -> current
            current == null -> candidate
            else -> minOf(current, candidate)
        }

    private fun latest(current: Long?, candidate: Long?): Long? =
        when {
            candidate == null -> current
            current == null -> candidate
            else -> maxOf(current, candidate)
        }

    private class Track(val kind: SonioxTextKind) {
        val committed = StringBuilder()
        val provisionalBuilder = StringBuilder()
        var committedStartMs: Long? = null
        var committedEndMs: Long? = null
        var segmentId: String? = null
        var sourceSegmentId: String? = null
        var speaker: String? = null
        var language: String? = null
        var sourceLanguage: String? = null
        var startMs: Long? = null
        var endMs: Long? = null

        val provisional: String
            get() = provisionalBuilder.toString()

        val hasCommittedText: Boolean
            get() = committed.isNotEmpty()
    }

    fun reduce(result: SonioxResult): List<SonioxTextUpdate> {
        val updates = mutableListOf<SonioxTextUpdate>()
        // Computed across tokens of both kinds, so an end marker in the original stream also
        // closes the translation track.
        val endpoint = result.tokens.any { it.isFinal && isBoundaryToken(it.text) }
        updates += reduceTrack(original, tokensFor(result, SonioxTextKind.ORIGINAL), result, endpoint)
        updates += reduceTrack(translation, tokensFor(result, SonioxTextKind.TRANSLATION), result, endpoint)
        // finish runs after both tracks are reduced, so it flushes only what the endpoint did not
        // already close.
        if (result.finished) {
            updates += finish(result.finalAudioProcessedMs, result.totalAudioProcessedMs)
        }
        return updates
    }

    /**
     * Removes provisional text from both tracks. Committed text remains
     * untouched.
     */
    fun discardProvisional(
        finalAudioProcessedMs: Long = 0L,
        totalAudioProcessedMs: Long = 0L,
    ): List<SonioxTextUpdate> =
        listOfNotNull(
            discardTrackProvisional(original, finalAudioProcessedMs, totalAudioProcessedMs),
            discardTrackProvisional(translation, finalAudioProcessedMs, totalAudioProcessedMs),
        )

    /**
     * Force-finalises both text tracks.
     */
    fun finish(
        finalAudioProcessedMs: Long,
        totalAudioProcessedMs: Long,
    ): List<SonioxTextUpdate> =
        listOfNotNull(
            finishTrack(original, finalAudioProcessedMs, totalAudioProcessedMs),
            finishTrack(translation, finalAudioProcessedMs, totalAudioProcessedMs),
        )

    private fun reduceTrack(
        track: Track,
        tokens: List<SonioxToken>,
        result: SonioxResult,
        endpoint: Boolean,
    ): List<SonioxTextUpdate> {
        val updates = mutableListOf<SonioxTextUpdate>()
        // Each result resends the whole non-final tail, so provisional text is cleared and rebuilt
        // rather than appended to. The old value is kept to detect change: "hel" followed by
        // "hello" counts as changed.
        val previousProvisional = track.provisional
        track.clearProvisional()
        var delta = ""

        for (token in tokens) {
            if (isBoundaryToken(token.text)) continue

            // A track holding only provisional text is not split and keeps its first metadata.
            if (track.metadataChanged(token) && track.hasCommittedText) {
                // Carries the final text gathered so far in this result; delta restarts for the
                // new segment.
                updates += track.toUpdate(delta = delta, endpoint = true, result = result)
                rememberCompletedOriginal(track)
                track.reset()
                delta = ""
            }

            track.ensureSegment(::nextSegmentId, sourceSegmentFor(track.kind))
            track.observeMetadata(token)
            if (token.isFinal) {
                delta += track.appendFinal(token)
            } else {
                track.appendProvisional(token)
            }
        }

        val changed = delta.isNotEmpty() || previousProvisional != track.provisional
        // Closes the track even if it has only provisional text, since hasText counts both.
        if (endpoint && track.hasText()) {
            updates += track.toUpdate(delta = delta, endpoint = true, result = result)
            rememberCompletedOriginal(track)
            track.reset()
        } else if (changed && track.segmentId != null) {
            updates += track.toUpdate(delta = delta, endpoint = false, result = result)
        }

        return updates
    }
}
