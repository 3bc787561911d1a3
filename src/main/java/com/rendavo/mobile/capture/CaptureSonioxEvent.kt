/*
 * Events a capture receives from the Soniox stream: text updates, audio progress, connection
 * changes, buffering and errors. Because the interface is sealed, a `when` over it can be
 * exhaustive.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.soniox.SonioxTextUpdate

internal sealed interface CaptureSonioxEvent {
    data class TextUpdates(val updates: List<SonioxTextUpdate>) : CaptureSonioxEvent
    data class AudioProgress(val finalMs: Long, val totalMs: Long) : CaptureSonioxEvent
    data class Connecting(val reconnect: Boolean) : CaptureSonioxEvent
    data class Connected(val reconnected: Boolean) : CaptureSonioxEvent
    data class Reconnecting(val attempt: Int, val delayMs: Long) : CaptureSonioxEvent
    data class Backpressure(val queuedMs: Long, val droppedMs: Long) : CaptureSonioxEvent
    data class Error(val code: String, val message: String) : CaptureSonioxEvent
    /**
     * Finished carries no data, so it is a single object rather than a data class.
     */
    data object Finished : CaptureSonioxEvent
}
