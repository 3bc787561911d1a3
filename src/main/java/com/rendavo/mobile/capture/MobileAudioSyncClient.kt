/*
 * Archives a captured audio segment to the server as an Ogg Opus stream over a WebSocket. start()
 * creates the encoder on the encoder queue while it POSTs for a sync ticket, then opens the socket
 * with that ticket; encoded pages wait in a bounded buffer until the server's first
 * acknowledgement, after which they are streamed. stop() finishes the encoder, drains the buffer,
 * sends a complete or abort message and waits for a second acknowledgement under timeouts. All
 * mutable state is guarded by lock, and every ending goes through clear(), which records one
 * terminal result, tears everything down and runs the stop callbacks.
 */
package com.rendavo.mobile.capture

import android.util.Log
import java.io.IOException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns the ticket only when the JSON's audioFormat equals expectedFormat and the ticket fully
 * matches the pattern; a null or malformed body makes JSONObject throw, which gives null.
 */
internal fun parseMobileAudioSyncTicket(raw: String?, expectedFormat: String): String? = try {
    val response = JSONObject(raw ?: "")
    if (response.optString("audioFormat") != expectedFormat) null
    else response.optString("ticket").takeIf { it.matches(Regex("^[A-Za-z0-9_-]{43}$")) }
} catch (e: Exception) {
    null
}

internal class MobileAudioSyncClient(
    private val httpClient: OkHttpClient,
    private val scheduler: ScheduledExecutorService,
    private val encoderFactory: MobileArchiveEncoderFactory = MobileArchiveEncoderFactory { MobileOpusOggEncoder() },
    private val timeouts: MobileAudioSyncTimeouts = MobileAudioSyncTimeouts(),
) {
    private companion object {
        const val AUDIO_SYNC_PROTOCOL = "rendavo-audio-sync-v1"
        const val AUDIO_SYNC_TICKET_PROTOCOL_PREFIX = "rendavo-audio-sync-ticket."
        const val AUDIO_FORMAT = "ogg-opus"
        /**
         * flushPending pauses once OkHttp's queued outbound bytes exceed this, leaving the
         * remaining pages buffered.
         */
        const val MAX_SOCKET_QUEUE_BYTES = 4L * 1024 * 1024
        /**
         * Cap on pages waiting for the socket; a page that would exceed it fails the archive.
         */
        const val MAX_PENDING_AUDIO_BYTES = 256 * 1024
        /**
         * Shorter segments end with an abort message unless stop() was forced.
         */
        const val MIN_SEGMENT_DURATION_MS = 60_000L
        const val PENDING_FLUSH_RETRY_MS = 50L
        const val NORMAL_CLOSE_CODE = 1_000
        const val ENCODER_QUEUE_CAPACITY = 256
        const val LOG_TAG = "InterpreterCapture"
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }

    private val lock = Any()
    // Encoding and encoder release run on this queue, outside lock; the lambda passed in fails the
    // archive with FAILED.
    private val encoderExecutor = MobileArchiveEncoderQueue(
        capacity = ENCODER_QUEUE_CAPACITY,
        threadName = "rendavo-archive-encoder",
    ) {
        synchronized(lock) { clear(cancelSocket = true, result = MobileArchiveResult.FAILED) }
    }
    private val pendingAudio = MobileArchivePageBuffer(MAX_PENDING_AUDIO_BYTES)

    // Non-null only while a session is active; callbacks compare it by value against the init they
    // captured so they can ignore work from a cleared session.
    private var init: MobileAudioSyncInit? = null
    private var ticketCall: Call? = null
    private var socket: WebSocket? = null
    private var encoder: MobileArchiveEncoder? = null
    // Set by the server's first text message; no audio page is sent before it.
    private var initialized = false
    private var finalSent = false
    private var stopping = false
    private var startedAtMs = 0L
    private var transcriptJson = "[]"
    private var forceComplete = false
    private var finalWasComplete = false
    private var onStopped: ((MobileArchiveResult) -> Unit)? = null
    // Set by clear(); once it is set, start() refuses to run again and stop() reports this value.
    private var terminalResult: MobileArchiveResult? = null
    private var preparationTimeout: ScheduledFuture<*>? = null
    private var durableAckTimeout: ScheduledFuture<*>? = null
    private var pendingFlushRetry: ScheduledFuture<*>? = null

    fun start(apiBaseUrl: String, authToken: String, sessionId: String, segmentIndex: Int) {
        val nextInit = MobileAudioSyncInit(apiBaseUrl, authToken, sessionId, segmentIndex)
        synchronized(lock) {
            if (init != null || terminalResult != null) return
            init = nextInit
            startedAtMs = System.currentTimeMillis()
            // Encoder setup and the ticket request proceed in parallel; header pages land in
            // pendingAudio until the socket is initialized.
            encoderExecutor.executeAudio { startEncoder(nextInit) }
            requestTicket(nextInit)
        }
    }

    fun sendPcm(bytes: ByteArray, byteCount: Int) {
        if (byteCount <= 0 || byteCount > bytes.size) return
        // Copies the bytes so the queued task is unaffected if the caller reuses the buffer.
        val pcm = bytes.copyOfRange(0, byteCount)
        synchronized(lock) {
            // Only the acceptance check holds lock; the codec call below runs unlocked on the
            // encoder queue.
            if (stopping || init == null) return
        }
        encoderExecutor.executeAudio {
            try {
                val activeEncoder = synchronized(lock) { encoder }
                // A null encoder, either after clear() or before creation, yields no pages.
                val pages = activeEncoder?.encode(pcm, pcm.size) ?: emptyList()
                synchronized(lock) { queuePages(pages) }
            } catch (error: Exception) {
                synchronized(lock) {
                    clear(cancelSocket = true, result = MobileArchiveResult.FAILED, error = error)
                }
            }
        }
    }

    // Each call's callback is chained even while already stopping, so every caller hears the one
    // result; without a session, the callback gets terminalResult, or SKIPPED if the client never
    // started, on the scheduler.
    fun stop(transcript: String, force: Boolean, onComplete: (MobileArchiveResult) -> Unit = {}) {
        synchronized(lock) {
            if (init == null) {
                val result = terminalResult ?: MobileArchiveResult.SKIPPED
                scheduler.execute { onComplete(result) }
                return
            }
            this.onStopped = combineCallbacks(this.onStopped, onComplete)
            if (stopping) return
            stopping = true
            this.transcriptJson = transcript
            this.forceComplete = force
            // Fails the archive if the final message is not sent within preparationMs;
            // sendFinalMessage cancels this timer.
            schedulePreparationTimeout()
            // Finishing the encoder runs on the encoder queue; finalizing follows only if the
            // final pages were queued.
            encoderExecutor.executeAudio { finishEncoderAndSendFinal() }
        }
    }

    fun abort() {
        // Cancels everything and reports ABORTED to any pending stop callbacks.
        synchronized(lock) { clear(cancelSocket = true, result = MobileArchiveResult.ABORTED) }
    }

    private fun requestTicket(init: MobileAudioSyncInit) {
        val body = JSONObject()
            .put("audioFormat", AUDIO_FORMAT)
            .put("segmentIndex", init.segmentIndex)
            .put("sessionId", init.sessionId)
            .toString()
            .toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url("${init.apiBaseUrl.trimEnd('/')}/api/session/sync-ticket")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer ${init.authToken}")
            .post(body)
            .build()
        val call = httpClient.newCall(request)
        // Remembered so that responses from a cancelled or superseded call are ignored.
        ticketCall = call
        call.enqueue(ticketCallback(init, call))
    }

    private fun startEncoder(init: MobileAudioSyncInit) {
        try {
            val nextEncoder = encoderFactory.create()
            synchronized(lock) {
                // The session was cleared while the codec was being created, so the new encoder is
                // released instead of installed.
                if (this.init != init) {
                    nextEncoder.release()
                    return
                }
                encoder = nextEncoder
            }
            val header = nextEncoder.start()
            synchronized(lock) {
                // start() ran unlocked, so the header is queued only if clear() has not replaced
                // the encoder in the meantime.
                if (encoder === nextEncoder) queuePages(header)
            }
        } catch (error: Exception) {
            synchronized(lock) {
                clear(cancelSocket = true, result = MobileArchiveResult.FAILED, error = error)
            }
        }
    }

    private fun finishEncoderAndSendFinal() {
        try {
            val activeEncoder = synchronized(lock) { encoder }
            val finalPages = activeEncoder?.finish() ?: emptyList()
            synchronized(lock) {
                // queuePages returns false once the archive has failed, which skips finalizing.
                if (queuePages(finalPages)) tryFinalize()
            }
        } catch (error: Exception) {
            synchronized(lock) {
                clear(cancelSocket = true, result = MobileArchiveResult.FAILED, error = error)
            }
        }
    }

    private fun ticketCallback(init: MobileAudioSyncInit, call: Call): Callback = object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            finishFailed(call)
        }

        override fun onResponse(call: Call, response: Response) {
            response.use {
                val ticket = if (response.isSuccessful) {
                    parseMobileAudioSyncTicket(response.body?.string(), AUDIO_FORMAT)
                } else null
                synchronized(lock) {
                    // A stale call is ignored silently; the current call fails the archive on an
                    // HTTP error or an unusable ticket.
                    if (ticketCall !== call || this@MobileAudioSyncClient.init != init || ticket == null) {
                        if (ticketCall === call) {
                            clear(cancelSocket = true, result = MobileArchiveResult.FAILED)
                        }
                        return
                    }
                    ticketCall = null
                    openSocket(init, ticket)
                }
            }
        }
    }

    private fun openSocket(init: MobileAudioSyncInit, ticket: String) {
        val request = Request.Builder()
            .url("${init.apiBaseUrl.trimEnd('/')}/api/session/sync")
            .header("Sec-WebSocket-Protocol", "$AUDIO_SYNC_PROTOCOL, $AUDIO_SYNC_TICKET_PROTOCOL_PREFIX$ticket")
            .build()
        socket = httpClient.newWebSocket(request, socketListener(init))
    }

    private fun socketListener(init: MobileAudioSyncInit): WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                if (socket !== webSocket || this@MobileAudioSyncClient.init != init) return
                val started = JSONObject()
                    .put("audioFormat", AUDIO_FORMAT)
                    .put("segmentIndex", init.segmentIndex)
                    .put("sessionId", init.sessionId)
                    .toString()
                // send() returns false when OkHttp will not enqueue the message, which fails the
                // archive.
                if (!webSocket.send(started)) {
                    clear(cancelSocket = true, result = MobileArchiveResult.FAILED)
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text != "") return
            synchronized(lock) {
                if (socket !== webSocket) return
                // The first message acknowledges the stream: buffered pages are flushed, and
                // finalizing starts at once if stop() came earlier.
                if (!initialized) {
                    initialized = true
                    flushPending(webSocket)
                    if (stopping) tryFinalize()
                    return
                }
                // After the final message, the next message is the acknowledgement: the socket is
                // closed normally and the result is PERSISTED for complete or ABORTED for abort.
                // Messages arriving between the first acknowledgement and the final message are
                // ignored.
                if (finalSent) {
                    webSocket.close(NORMAL_CLOSE_CODE, "archive complete")
                    clear(
                        cancelSocket = false,
                        result = if (finalWasComplete) MobileArchiveResult.PERSISTED else MobileArchiveResult.ABORTED,
                    )
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) {
                // A close reaching this point means the socket ended before its acknowledgement;
                // after success, socket is already null, so this is skipped.
                if (socket === webSocket) clear(cancelSocket = false, result = MobileArchiveResult.FAILED)
            }
        }

        override fun onFailure(webSocket: WebSocket, error: Throwable, response: Response?) {
            synchronized(lock) {
                if (socket === webSocket) {
                    clear(
                        cancelSocket = false,
                        result = MobileArchiveResult.FAILED,
                        error = error,
                    )
                }
            }
        }
    }

    private fun sendFinalMessage() {
        val activeSocket = socket ?: return
        // The final message waits for the first acknowledgement and is sent at most once.
        if (!initialized || finalSent) return

        // Clamped at zero in case the wall clock moved backwards. For example, 45000 ms without
        // force sends abort with segment_too_short, while 60000 ms or more sends complete with the
        // transcript.
        val durationMs = (System.currentTimeMillis() - startedAtMs).coerceAtLeast(0L)
        val complete = forceComplete || durationMs >= MIN_SEGMENT_DURATION_MS
        finalWasComplete = complete
        val message = if (complete) {
            JSONObject()
                .put("type", "complete")
                .put("transcript", safeTranscriptArray(transcriptJson))
        } else {
            JSONObject()
                .put("type", "abort")
                .put("reason", "segment_too_short")
        }.toString()
        finalSent = activeSocket.send(message)
        if (!finalSent) {
            clear(cancelSocket = true, result = MobileArchiveResult.FAILED)
            return
        }
        // Swaps the preparation deadline for the acknowledgement deadline, which is 30 s by
        // default.
        preparationTimeout?.cancel(false)
        preparationTimeout = null
        scheduleDurableAckTimeout()
    }

    private fun flushPending(activeSocket: WebSocket): Boolean {
        // Returns true only when the buffer is fully drained; BLOCKED leaves pages for a later
        // flush.
        return when (pendingAudio.drain(
            canSend = { activeSocket.queueSize() <= MAX_SOCKET_QUEUE_BYTES },
            send = { page -> activeSocket.send(page.toByteString()) },
        )) {
            MobileArchiveDrainResult.EMPTY -> true
            MobileArchiveDrainResult.BLOCKED -> false
            MobileArchiveDrainResult.SEND_FAILED -> {
                clear(cancelSocket = true, result = MobileArchiveResult.FAILED)
                false
            }
        }
    }

    private fun sendOrQueue(page: ByteArray): Boolean {
        // Every page goes through the buffer, even when connected, so pages leave in order.
        if (!pendingAudio.offer(page)) {
            // A page that does not fit fails the whole archive instead of being dropped.
            clear(cancelSocket = true, result = MobileArchiveResult.FAILED)
            return false
        }
        val activeSocket = socket
        if (initialized && activeSocket != null) flushPending(activeSocket)
        // flushPending may have called clear(), so success is judged by whether the session
        // survived.
        return init != null
    }

    private fun queuePages(pages: List<ByteArray>): Boolean {
        for (page in pages) {
            if (!sendOrQueue(page)) return false
        }
        return true
    }

    private fun tryFinalize() {
        if (!stopping || !initialized || finalSent) return
        val activeSocket = socket ?: return
        // The final message is sent only after every buffered page has been handed to the socket;
        // otherwise this retries every 50 ms, replacing any earlier retry, until it succeeds or
        // the preparation timeout clears the session.
        if (flushPending(activeSocket) && pendingAudio.isEmpty) {
            sendFinalMessage()
        } else if (init != null) {
            pendingFlushRetry?.cancel(false)
            pendingFlushRetry = scheduler.schedule({
                synchronized(lock) { tryFinalize() }
            }, PENDING_FLUSH_RETRY_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun schedulePreparationTimeout() {
        preparationTimeout?.cancel(false)
        preparationTimeout = scheduleFailureTimeout(timeouts.preparationMs)
    }

    private fun scheduleDurableAckTimeout() {
        durableAckTimeout?.cancel(false)
        durableAckTimeout = scheduleFailureTimeout(timeouts.durableAckMs)
    }

    // Timeouts fire under lock and fail through clear(), so one that fires late is ignored by
    // clear()'s guard.
    private fun scheduleFailureTimeout(delayMs: Long): ScheduledFuture<*> = scheduler.schedule({
        synchronized(lock) { clear(cancelSocket = true, result = MobileArchiveResult.FAILED) }
    }, delayMs, TimeUnit.MILLISECONDS)

    private fun finishFailed(call: Call) {
        synchronized(lock) {
            if (ticketCall === call) {
                clear(cancelSocket = true, result = MobileArchiveResult.FAILED)
            }
        }
    }

    // Single terminal path for success, abort and failure; cancelSocket is false when the socket
    // has already closed, failed or been closed normally.
    private fun clear(
        cancelSocket: Boolean,
        result: MobileArchiveResult,
        error: Throwable? = null,
    ) {
        // Once the client has been cleared, late timers and callbacks must not replace the terminal result.
        if (terminalResult != null && init == null) return
        terminalResult = result
        if (result == MobileArchiveResult.FAILED) logFailure(error)
        ticketCall?.cancel()
        ticketCall = null
        val socketToCancel = socket
        socket = null
        if (cancelSocket && socketToCancel != null) socketToCancel.cancel()
        preparationTimeout?.cancel(false)
        preparationTimeout = null
        durableAckTimeout?.cancel(false)
        durableAckTimeout = null
        pendingFlushRetry?.cancel(false)
        pendingFlushRetry = null
        pendingAudio.clear()
        // Queued audio work is dropped first, and the encoder release is queued as priority work
        // before shutdown; any error from the release is swallowed.
        val activeEncoder = encoder
        encoder = null
        encoderExecutor.clear()
        if (activeEncoder != null && !encoderExecutor.isShutdown) {
            enqueuePriority {
                try {
                    activeEncoder.release()
                } catch (_: Exception) {
                }
            }
        }
        // The encoder queue is never restarted, so an instance carries one session only; start()
        // also refuses once terminalResult is set.
        encoderExecutor.shutdown()
        init = null
        initialized = false
        finalSent = false
        stopping = false
        startedAtMs = 0L
        transcriptJson = "[]"
        forceComplete = false
        finalWasComplete = false
        // Taken and nulled before running so the callback fires once; it runs on the scheduler, or
        // inline if the scheduler rejects it.
        val callback = onStopped
        onStopped = null
        callback?.let {
            try {
                scheduler.execute { it(result) }
            } catch (_: RuntimeException) {
                // Run inline if the scheduler rejects the callback.
                it(result)
            }
        }
    }

    // Callbacks run in the order stop() was called.
    private fun combineCallbacks(
        first: ((MobileArchiveResult) -> Unit)?,
        second: (MobileArchiveResult) -> Unit,
    ): (MobileArchiveResult) -> Unit = { result ->
        first?.invoke(result)
        second(result)
    }

    // A RuntimeException from logging is swallowed so clear() always completes.
    private fun logFailure(error: Throwable?) {
        try {
            Log.w(LOG_TAG, "Audio archive failed; live captions continue.", error)
        } catch (_: RuntimeException) {
        }
    }

    private fun enqueuePriority(operation: () -> Unit) {
        // Runs ahead of audio work already queued on the encoder queue.
        encoderExecutor.executePriority(operation)
    }

    // Malformed transcript JSON becomes an empty array rather than failing the final message.
    private fun safeTranscriptArray(raw: String): JSONArray = try {
        JSONArray(raw)
    } catch (_: Exception) {
        JSONArray()
    }

    // Compared by value in the stale-callback checks; it also carries the bearer token sent with
    // the ticket request.
    private data class MobileAudioSyncInit(
        val apiBaseUrl: String,
        val authToken: String,
        val sessionId: String,
        val segmentIndex: Int,
    )
}
