/*
 * Holds one recognized text piece with its finality, speaker, language and timing, and derives its
 * kind from the translation status.
 */
package com.rendavo.mobile.soniox

data class SonioxToken(
    val text: String,
    val isFinal: Boolean,
    val speaker: String? = null,
    val language: String? = null,
    val sourceLanguage: String? = null,
    val startMs: Long? = null,
    val endMs: Long? = null,
    val translationStatus: String? = null
) {
    val kind: SonioxTextKind
        get() = if (translationStatus == "translation") {
            SonioxTextKind.TRANSLATION
        } else {
            SonioxTextKind.ORIGINAL
        }
}
