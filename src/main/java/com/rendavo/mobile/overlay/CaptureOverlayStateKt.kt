@file:JvmName("CaptureOverlayStateKt")

package com.rendavo.mobile.overlay

/** Allows only finalized originals to expose a user-initiated translation action. */
fun translationActionFor(line: CaptureOverlayLine): CaptureOverlayTranslationAction {
    if (!line.isFinal || line.original.isBlank()) {
        return CaptureOverlayTranslationAction.HIDDEN
    }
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

    val backgroundAlpha = 255 - foregroundAlpha
    fun channel(shift: Int): Int {
        val foregroundChannel = (foreground ushr shift) and 0xFF
        val backgroundChannel = (background ushr shift) and 0xFF
        // Adding 127 rounds to nearest. For example, fg 255, alpha 128, bg 0 gives (32640 + 127) /
        // 255 = 128.
        return (foregroundChannel * foregroundAlpha +
            backgroundChannel * backgroundAlpha + 127) / 255
    }

    // The output alpha is always 0xFF, and the input alpha bytes are ignored.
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
    // When content is shorter than the viewport, the maximum is 0, so scrollY 0 counts as
    // following.
    val maximumScrollY = (contentHeight - viewportHeight).coerceAtLeast(0)
    return maximumScrollY - scrollY <= thresholdPx
}

private const val OVERLAY_FOLLOW_THRESHOLD_PX: Int = 24
