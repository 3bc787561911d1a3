/*
 * Adapts the SonioxRealtimeCallbacks interface to a single dispatch function: each callback wraps
 * its arguments in the matching CaptureSonioxEvent and passes it on, with no filtering or state.
 * Callers thus handle every Soniox notification in one place, and dispatch runs on whatever thread
 * invokes the callback.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.soniox.SonioxRealtimeCallbacks
import com.rendavo.mobile.soniox.SonioxTextUpdate

/** Forwards Soniox realtime callbacks to the dispatcher as capture events. */
internal class CaptureSonioxCallbacks(
    private val dispatch: (CaptureSonioxEvent) -> Unit,
) : SonioxRealtimeCallbacks {
    override fun onConnecting(reconnect: Boolean) =
        dispatch(CaptureSonioxEvent.Connecting(reconnect))

    override fun onConnected(reconnected: Boolean) =
        dispatch(CaptureSonioxEvent.Connected(reconnected))

    override fun onReconnecting(attempt: Int, delayMs: Long) =
        dispatch(CaptureSonioxEvent.Reconnecting(attempt, delayMs))

    override fun onTextUpdates(updates: List<SonioxTextUpdate>) =
        dispatch(CaptureSonioxEvent.TextUpdates(updates))

    override fun onAudioProgress(finalProcessedMs: Long, totalProcessedMs: Long) =
        dispatch(CaptureSonioxEvent.AudioProgress(
            finalProcessedMs,
            totalProcessedMs,
        ))

    override fun onBackpressure(queuedAudioMs: Long, droppedAudioMs: Long) =
        dispatch(CaptureSonioxEvent.Backpressure(
            queuedAudioMs,
            droppedAudioMs,
        ))

    override fun onFinished() = dispatch(CaptureSonioxEvent.Finished)

    override fun onError(code: String, message: String) =
        dispatch(CaptureSonioxEvent.Error(code, message))
}
