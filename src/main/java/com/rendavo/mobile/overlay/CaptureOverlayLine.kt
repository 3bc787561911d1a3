/*
 * One displayed caption row: source text, its translation and segment status flags.
 */
package com.rendavo.mobile.overlay

data class CaptureOverlayLine(
    val segmentId: String,
    val original: String,
    val translation: String,
    val isFinal: Boolean,
    val isTranslating: Boolean = false,
    val language: String?,
    val speaker: String?,
)
