/*
 * Declares the hooks a realtime audio session calls to report its connection lifecycle, audio
 * progress and backpressure, incoming text updates, reconnect retries, completion and errors.
 */
package com.rendavo.mobile.soniox

interface SonioxRealtimeCallbacks {
    fun onConnecting(reconnect: Boolean)

    fun onConnected(reconnected: Boolean)

    fun onAudioProgress(finalProcessedMs: Long, totalProcessedMs: Long)

    fun onBackpressure(queuedAudioMs: Long, droppedAudioMs: Long)

    fun onTextUpdates(updates: List<SonioxTextUpdate>)

    fun onReconnecting(attempt: Int, delayMs: Long)

    fun onFinished()

    fun onError(code: String, message: String)
}
