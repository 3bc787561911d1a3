/*
 * Row diff between two renders, with the scroll-to-latest decision.
 */
package com.rendavo.mobile.overlay

internal data class CaptureOverlayRowRenderPlan(
    val addedIds: List<String>,
    val removedIds: List<String>,
    val retainedIds: List<String>,
    val hasVisibleChange: Boolean,
) {
    /**
     * Scrolls only if already following the latest row and something visible changed.
     */
    fun shouldScrollToLatest(wasFollowingLatest: Boolean): Boolean =
        wasFollowingLatest && hasVisibleChange
}
