/*
 * Wraps the ordered overlay rows produced by one state change.
 */
package com.rendavo.mobile.overlay

data class CaptureOverlaySnapshot(
    val lines: List<CaptureOverlayLine>
)
