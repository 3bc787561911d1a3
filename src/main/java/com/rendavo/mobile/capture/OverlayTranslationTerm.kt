package com.rendavo.mobile.capture

/**
 * One glossary entry sent with an overlay translation request.
 */
data class OverlayTranslationTerm(
    val source: String,
    val target: String,
)
