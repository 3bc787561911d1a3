/*
 * Immutable record of one text update for a segment, with its kind, optional source segment, full
 * and split final/non-final text, speaker, language, timing and processed-audio counters.
 */
package com.rendavo.mobile.soniox

data class SonioxTextUpdate(
    val kind: SonioxTextKind,
    val segmentId: String,
    val sourceSegmentId: String?,
    val text: String,
    val finalText: String,
    val nonFinalText: String,
    val finalTextDelta: String,
    val isEndpoint: Boolean,
    val speaker: String?,
    val language: String?,
    val sourceLanguage: String?,
    val startMs: Long?,
    val endMs: Long?,
    val finalAudioProcessedMs: Long,
    val totalAudioProcessedMs: Long
)
