/*
 * Keeps an insertion-ordered, size-bounded map of caption rows keyed by segment id. It folds
 * streamed original and translation updates into those rows and returns a copied snapshot after
 * every change. Segments cleared through clear stay suppressed, so late updates cannot revive
 * them. A manual translation takes translationSource first, because that call returns null once a
 * row is translating. It then calls beginTranslation and ends with applyTranslation,
 * failTranslation or expireTranslation, which match attempts by their recorded start time. Pure
 * helpers for the translate button, color compositing, snapshot diffing and scroll following share
 * the file.
 */
package com.rendavo.mobile.overlay

import com.rendavo.mobile.soniox.SonioxTextKind
import com.rendavo.mobile.soniox.SonioxTextUpdate

/** Bounded, thread-safe reducer that turns provider events into render snapshots. */
class CaptureOverlayState(
    private val maxLines: Int = DEFAULT_MAX_LINES
) {
    /**
     * With zero lines allowed, trimHistory would evict every row after each reduce.
     */
    init {
        require(maxLines > 0) { "Overlay history must keep at least one line." }
    }

    /**
     * Insertion order is both display order and eviction order; replacing an existing key's value
     * keeps its position.
     */
    private val lines = LinkedHashMap<String, CaptureOverlayLine>()
    /**
     * Only reset empties this set, so it keeps growing across clear calls.
     */
    private val suppressedSegmentIds = linkedSetOf<String>()
    /**
     * Start time of each row's in-flight translation, which expireTranslation uses to tell a stale
     * attempt from a newer one.
     */
    private val translationStartTimes = LinkedHashMap<String, Long>()

    @Synchronized
    fun reduce(updates: List<SonioxTextUpdate>): CaptureOverlaySnapshot {
        updates.forEach(::applyUpdate)
        // Trimming runs once per batch, after every update is applied.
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
        // Keys are captured before lines.clear() so these rows stay dead.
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
        // Language is trimmed, lowercased and nulled when empty, so " EN " becomes "en". The
        // context caption is the nearest earlier finalized non-blank original, trimmed, or blank
        // when there is none.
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
        // Dropping the start time makes a later expireTranslation for this attempt a no-op.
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
        // Compares with the same normalization used in translationSource. If the row's text or
        // language changed while the request ran, the result is discarded.
        if (line.original != source.sourceText || normalizedLanguage != source.detectedLanguage) {
            return null
        }
        // The reentrant monitor lets this nested synchronized call run, and it still applies the
        // finality and blank checks.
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
        // Rows that are not translating are left untouched and return null.
        if (!line.isTranslating) return null
        translationStartTimes.remove(segmentId)
        lines[segmentId] = line.copy(isTranslating = false)
        return snapshotUnsafe()
    }

    /** Expires only the attempt that started at the given time. */
    fun expireTranslation(segmentId: String, startedAtMillis: Long): CaptureOverlaySnapshot? {
        // The check and the fail share one lock, so an attempt started at 1000 cannot expire a
        // later attempt recorded at 2000.
        synchronized(this) {
            if (translationStartTimes[segmentId] != startedAtMillis) return null
            return failTranslation(segmentId)
        }
    }

    private fun applyUpdate(update: SonioxTextUpdate) {
        val key = updateKey(update)
        // Rows cleared in this session stay cleared.
        if (key in suppressedSegmentIds) return

        // An unseen key starts as an empty, non-final row.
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
                // Streamed translation text settles any pending attempt, so its timeout can no
                // longer fire.
                if (update.text.isNotBlank()) {
                    translationStartTimes.remove(key)
                }
                existing.copy(
                    translation = update.text,
                    isTranslating = existing.isTranslating && update.text.isBlank()
                )
            }
        }

        // An update leaving both texts blank deletes the row instead of storing it.
        if (updated.original.isBlank() && updated.translation.isBlank()) {
            lines.remove(key)
            return
        }
        lines[key] = updated
    }

    private fun updateKey(update: SonioxTextUpdate): String {
        return when (update.kind) {
            SonioxTextKind.ORIGINAL -> update.segmentId
            // Translations attach to their source segment when one is given.
            SonioxTextKind.TRANSLATION -> update.sourceSegmentId ?: update.segmentId
        }
    }

    private fun trimHistory() {
        while (lines.size > maxLines) {
            // With maxLines 500 and 503 rows, the three oldest keys are evicted.
            val oldestKey = lines.keys.firstOrNull() ?: return
            lines.remove(oldestKey)
            translationStartTimes.remove(oldestKey)
        }
    }

    private fun snapshotUnsafe(): CaptureOverlaySnapshot {
        // Copies the values, so later mutations do not change this snapshot's list.
        return CaptureOverlaySnapshot(lines.values.toList())
    }

    private companion object {
        private const val DEFAULT_MAX_LINES: Int = 500
    }
}

/** Allows only finalized originals to expose a user-initiated translation action. */
fun translationActionFor(line: CaptureOverlayLine): CaptureOverlayTranslationAction {
    if (!line.isFinal || line.original.isBlank()) {
        return CaptureOverlayTranslationAction.HIDDEN
    }
    // Only finalized, non-blank rows reach here; they show LOADING while a request is in flight.
    return if (line.isTranslating) {
        CaptureOverlayTranslationAction.LOADING
    } else {
        CaptureOverlayTranslationAction.READY
    }
}

/** Composites an alpha color separately for each 8-bit channel using exact integer rounding. */
fun opaqueCompositeColor(
    background: Int,
    foreground: Int,
    foregroundAlpha: Int
): Int {
    require(foregroundAlpha in 0..255) { "Foreground alpha must be an 8-bit value." }

    // The two weights always sum to 255.
    val backgroundAlpha = 255 - foregroundAlpha
    fun channel(shift: Int): Int {
        val foregroundChannel = (foreground ushr shift) and 0xFF
        val backgroundChannel = (background ushr shift) and 0xFF
        // Adding 127 before dividing by 255 rounds to nearest. For example, foreground 255 at
        // alpha 128 over 0 gives (32640+127)/255 = 128.
        return (foregroundChannel * foregroundAlpha +
            backgroundChannel * backgroundAlpha + 127) / 255
    }

    // Alpha is forced opaque, and the input alpha bytes are never read.
    return (0xFF shl 24) or
        (channel(shift = 16) shl 16) or
        (channel(shift = 8) shl 8) or
        channel(shift = 0)
}

/** Describes which rows enter, leave, or stay between two snapshots. */
internal fun overlayRowRenderPlan(
    currentLines: List<CaptureOverlayLine>,
    nextLines: List<CaptureOverlayLine>
): CaptureOverlayRowRenderPlan {
    val currentIds = currentLines.map { it.segmentId }
    val nextIds = nextLines.map { it.segmentId }
    val currentIdSet = currentIds.toSet()
    val nextIdSet = nextIds.toSet()
    val insertedIds = nextIds.filterNot(currentIdSet::contains)
    val removedIds = currentIds.filterNot(nextIdSet::contains)
    val remainingIds = nextIds.filter(currentIdSet::contains)
    // Removal alone with unchanged survivors reports no change. For example, [a,b] to [b] with
    // identical b gives false, while any insertion, value edit or reordering of survivors gives
    // true.
    val contentChanged =
        insertedIds.isNotEmpty() ||
            currentLines.filter { it.segmentId in nextIdSet } != nextLines.filter { it.segmentId in currentIdSet }
    return CaptureOverlayRowRenderPlan(
        insertedIds,
        removedIds,
        remainingIds,
        contentChanged
    )
}

/** True when the scroll position is within thresholdPx of the bottom. */
fun isOverlayFollowingLatest(
    scrollY: Int,
    contentHeight: Int,
    viewportHeight: Int,
    thresholdPx: Int = OVERLAY_FOLLOW_THRESHOLD_PX
): Boolean {
    // Content shorter than the viewport clamps to 0, so it always counts as following.
    val maximumScrollY = (contentHeight - viewportHeight).coerceAtLeast(0)
    // Content 1000 and viewport 400 give a maximum of 600, so scrollY 580 is 20 from the bottom
    // and follows.
    return maximumScrollY - scrollY <= thresholdPx
}

private const val OVERLAY_FOLLOW_THRESHOLD_PX: Int = 24
