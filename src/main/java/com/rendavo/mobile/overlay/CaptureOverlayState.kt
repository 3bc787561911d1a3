package com.rendavo.mobile.overlay

import com.rendavo.mobile.soniox.SonioxTextKind
import com.rendavo.mobile.soniox.SonioxTextUpdate

/** Bounded, thread-safe reducer that turns provider events into render snapshots. */
class CaptureOverlayState(
    private val maxLines: Int = DEFAULT_MAX_LINES
) {
    init {
        require(maxLines > 0) { "Overlay history must keep at least one line." }
    }

    /**
     * Insertion order is display order. Re-putting an existing key keeps its position, so
     * trimHistory can treat the first key as the oldest.
     */
    private val lines = LinkedHashMap<String, CaptureOverlayLine>()
    /**
     * This set only grows during a session, and only reset() empties it.
     */
    private val suppressedSegmentIds = linkedSetOf<String>()
    /**
     * Maps a segment to the start time of its pending translation, so a stale expiry timer from an
     * earlier attempt is ignored.
     */
    private val translationStartTimes = LinkedHashMap<String, Long>()

    @Synchronized
    fun reduce(updates: List<SonioxTextUpdate>): CaptureOverlaySnapshot {
        updates.forEach(::applyUpdate)
        // Trimming runs once after the whole batch, so maxLines is enforced per call rather than
        // per update.
        trimHistory()
        return snapshotUnsafe()
    }

    /** Drops all rows, suppressions and pending translations. */
    @Synchronized
    fun reset(): CaptureOverlaySnapshot {
        lines.clear()
        suppressedSegmentIds.clear()
        translationStartTimes.clear()
        return snapshotUnsafe()
    }

    /** Clears visible rows and ignores later updates for them and for the given non-blank ids. */
    @Synchronized
    fun clear(segmentIds: Collection<String>): CaptureOverlaySnapshot {
        // Row keys must be captured before lines is cleared below.
        suppressedSegmentIds.addAll(lines.keys)
        suppressedSegmentIds.addAll(segmentIds.filter(String::isNotBlank))
        lines.clear()
        translationStartTimes.clear()
        return snapshotUnsafe()
    }

    @Synchronized
    fun snapshot(): CaptureOverlaySnapshot = snapshotUnsafe()

    /** Returns the translation input for a finalized row, if it is eligible now. */
    @Synchronized
    fun translationSource(segmentId: String): CaptureOverlayTranslationSource? {
        val line = lines[segmentId] ?: return null
        val eligible = line.isFinal && line.original.isNotBlank() && !line.isTranslating
        if (!eligible) return null
        return CaptureOverlayTranslationSource(
            segmentId = segmentId,
            sourceText = line.original,
            detectedLanguage = line.language?.trim()?.lowercase()?.ifEmpty { null },
            previousFinalizedCaption = lines.values
                .takeWhile { candidate -> candidate.segmentId != segmentId }
                .lastOrNull { candidate -> candidate.isFinal && candidate.original.isNotBlank() }
                ?.original
                ?.trim()
                .orEmpty()
        )
    }

    /**
     * Writes a translation only when the target row still exists and has a
     * finalized, non-blank original.
     */
    @Synchronized
    fun applyTranslation(segmentId: String, translation: String): CaptureOverlaySnapshot? {
        val line = lines[segmentId] ?: return null
        if (!line.isFinal || line.original.isBlank() || translation.isBlank()) return null
        translationStartTimes.remove(segmentId)
        lines[segmentId] = line.copy(translation = translation, isTranslating = false)
        return snapshotUnsafe()
    }

    /** Writes only after confirming that the captured row still contains the submitted text. */
    @Synchronized
    fun applyTranslation(
        source: CaptureOverlayTranslationSource,
        translation: String
    ): CaptureOverlaySnapshot? {
        val line = lines[source.segmentId] ?: return null
        val normalizedLanguage = line.language?.trim()?.lowercase()?.ifEmpty { null }
        // Drops the result if the row's text or normalized language changed after the source was
        // captured.
        if (line.original != source.sourceText || normalizedLanguage != source.detectedLanguage) {
            return null
        }
        return applyTranslation(source.segmentId, translation)
    }

    /** Rejects rows that are already translating. */
    @Synchronized
    fun beginTranslation(segmentId: String, startedAtMillis: Long): CaptureOverlaySnapshot? {
        val line = lines[segmentId] ?: return null
        if (!line.isFinal || line.original.isBlank() || line.isTranslating) return null
        translationStartTimes[segmentId] = startedAtMillis
        lines[segmentId] = line.copy(isTranslating = true)
        return snapshotUnsafe()
    }

    @Synchronized
    fun failTranslation(segmentId: String): CaptureOverlaySnapshot? {
        val line = lines[segmentId] ?: return null
        if (!line.isTranslating) return null
        translationStartTimes.remove(segmentId)
        lines[segmentId] = line.copy(isTranslating = false)
        return snapshotUnsafe()
    }

    /** Expires only the attempt that started at the given time. */
    fun expireTranslation(segmentId: String, startedAtMillis: Long): CaptureOverlaySnapshot? {
        // Locks the same monitor as the @Synchronized methods, and failTranslation re-enters it. A
        // missing start time (null) never matches, so nothing expires.
        synchronized(this) {
            if (translationStartTimes[segmentId] != startedAtMillis) return null
            return failTranslation(segmentId)
        }
    }

    private fun applyUpdate(update: SonioxTextUpdate) {
        val key = updateKey(update)
        // Rows cleared in this session stay cleared.
        if (key in suppressedSegmentIds) return

        // Updates for unknown segments start from an empty, non-final row.
        val existing = lines[key] ?: CaptureOverlayLine(
            segmentId = key,
            original = "",
            translation = "",
            isFinal = false,
            isTranslating = false,
            language = null,
            speaker = null
        )
        val updated = when (update.kind) {
            SonioxTextKind.ORIGINAL -> existing.copy(
                original = update.text,
                isFinal = existing.isFinal || update.isEndpoint,
                language = update.language ?: existing.language,
                speaker = update.speaker ?: existing.speaker
            )
            SonioxTextKind.TRANSLATION -> {
                // A blank translation update leaves a pending attempt and its start time in place.
                if (update.text.isNotBlank()) {
                    translationStartTimes.remove(key)
                }
                existing.copy(
                    translation = update.text,
                    isTranslating = existing.isTranslating && update.text.isBlank()
                )
            }
        }

        // A row that becomes blank in both fields is removed, even if it existed before.
        if (updated.original.isBlank() && updated.translation.isBlank()) {
            lines.remove(key)
            return
        }
        lines[key] = updated
    }

    private fun updateKey(update: SonioxTextUpdate): String {
        return when (update.kind) {
            SonioxTextKind.ORIGINAL -> update.segmentId
            // A translation attaches to its source segment's row when that id is present.
            SonioxTextKind.TRANSLATION -> update.sourceSegmentId ?: update.segmentId
        }
    }

    private fun trimHistory() {
        while (lines.size > maxLines) {
            val oldestKey = lines.keys.firstOrNull() ?: return
            lines.remove(oldestKey)
            // Drops the pending start time along with the row, so no timer can act on a trimmed
            // row.
            translationStartTimes.remove(oldestKey)
        }
    }

    private fun snapshotUnsafe(): CaptureOverlaySnapshot {
        return CaptureOverlaySnapshot(lines.values.toList())
    }

    private companion object {
        private const val DEFAULT_MAX_LINES: Int = 500
    }
}
