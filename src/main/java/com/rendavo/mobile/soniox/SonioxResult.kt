/*
 * One recognizer result: its tokens, the final and total processed audio in milliseconds, and a
 * flag for whether the stream finished.
 */
package com.rendavo.mobile.soniox

internal data class SonioxResult(
    val tokens: List<SonioxToken>,
    val finalAudioProcessedMs: Long,
    val totalAudioProcessedMs: Long,
    val finished: Boolean,
)
