package com.rendavo.mobile.overlay

/** The finalized row text and context submitted for translation. */
data class CaptureOverlayTranslationSource(
    val segmentId: String,
    val sourceText: String,
    val detectedLanguage: String?,
    val previousFinalizedCaption: String
)
