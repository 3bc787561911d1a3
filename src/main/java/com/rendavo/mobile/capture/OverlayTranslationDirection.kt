/*
 * Source and target languages for one translation, each with an optional variant.
 */
package com.rendavo.mobile.capture

internal data class OverlayTranslationDirection(
    val sourceLanguage: String,
    val sourceLanguageVariant: String?,
    val targetLanguage: String,
    val targetLanguageVariant: String?,
)
