/*
 * Outcome of a translation request: the translated text with its source and target languages, or a
 * failure with no detail.
 */
package com.rendavo.mobile.capture

internal sealed interface OverlayTranslationHttpResult {
    data class Success(
        val translation: String,
        val sourceLanguage: String,
        val targetLanguage: String,
    ) : OverlayTranslationHttpResult

    data object Failure : OverlayTranslationHttpResult
}
