/*
 * Streams captured PCM audio to a realtime speech-to-text WebSocket. It fetches a credential,
 * opens a socket, sends the session configuration, passes results to a session object, and
 * reconnects with exponential backoff. The public entry points run their work through
 * transport.post, and the transport's callbacks and scheduled tasks drive the rest. Only the PCM
 * queue is touched from the caller's thread, and it is guarded by audioLock. Every socket event
 * carries a generation number, and events from a replaced socket are dropped. Once terminated is
 * set, the transport is shut down and every handler returns early.
 */
package com.rendavo.mobile.soniox

import com.rendavo.mobile.capture.PcmFrameQueue
import com.rendavo.mobile.capture.PcmQueueStats
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.WebSocket

/**
 * configProvider is called each time a socket opens, so a reconnect picks up the settings current
 * at that moment.
 */
internal class SonioxRealtimeClient(
    client: OkHttpClient,
    credentialClient: SonioxCredentialProvider,
    apiBaseUrl: String,
    authToken: String,
    sessionId: String,
    private val configProvider: () -> String,
    assembler: SonioxTranscriptAssembler,
    private val callbacks: SonioxRealtimeCallbacks,
    private val timing: SonioxRealtimeTiming = SonioxRealtimeTiming(),
    webSocketUrl: String = SONIOX_REALTIME_URL,
) {
    private val session = SonioxRealtimeSession(assembler, callbacks)
    /**
     * Each event the transport reports is tagged with the socket generation, which the handlers
     * compare against transport.currentGeneration().
     */
    private val transport = SonioxTransportController(
        client = client,
        credentialClient = credentialClient,
        apiBaseUrl = apiBaseUrl,
        authToken = authToken,
        sessionId = sessionId,
        webSocketUrl = webSocketUrl, onOpened = ::handleOpen, onText = ::handleMessage, onTerminated = ::handleClosed,
    )
    private val audioLock = Any()
    /**
     * The same byte capacity bounds this queue plus whatever the socket still has queued, as
     * sendPcm and drainAudio both subtract transport.queuedBytes.
     */
    private val pcmQueue = PcmFrameQueue(SONIOX_PCM_BUFFER_CAPACITY_BYTES)
    /**
     * The predicate tells the reporter whether the client is still live, checked against the abort
     * and termination flags.
     */
    private val backpressure = SonioxBackpressureReporter(transport.scheduler(), callbacks) {
        !abortRequested && !terminated
    }
    /**
     * Read on the caller's thread in sendPcm without the lock. It is cleared by stop, abort and
     * termination.
     */
    @Volatile private var acceptingAudio = true
    @Volatile private var abortRequested = false
    @Volatile private var connected = false
    private var authenticated = false
    /**
     * Stays true after the first result, so the initial-ready deadline stops mattering for later
     * reconnects.
     */
    private var everAuthenticated = false
    /**
     * Counts reconnects since the last authenticated result. It drives the backoff exponent and
     * the attempt cap.
     */
    private var reconnectAttempts = 0
    private var stopping = false
    private var terminated = false
    private var drainScheduled = false
    /**
     * Holds the chained onComplete callbacks of every stopGracefully call until completeStop runs
     * them.
     */
    private var stopCompletion: (() -> Unit)? = null

    /**
     * The INITIAL_READY deadline starts before the first credential request. It therefore bounds
     * credential fetch, socket open and the first result together, but only until the first
     * authentication.
     */
    fun connect() = transport.post {
        transport.schedule(
            SonioxDeadline.INITIAL_READY,
            timing.initialReadyTimeoutMs,
            ::handleInitialReadyTimeout,
        )
        beginConnection(reconnect = false)
    }

    fun sendPcm(bytes: ByteArray, byteCount: Int): Boolean {
        // Out-of-range counts are rejected. The frame is copied so that later writes to the
        // caller's buffer cannot change queued audio.
        if (!acceptingAudio || byteCount <= 0 || byteCount > bytes.size) return false
        val frame = bytes.copyOfRange(0, byteCount)
        val stats = synchronized(audioLock) {
            // The queue is offered only the room the socket's own backlog leaves free. For
            // example, with 1,000,000 bytes pending in the socket, the limit is 3,360,000 −
            // 1,000,000 = 2,360,000 bytes.
            val retained = transport.queuedBytes()
                .coerceAtMost(SONIOX_PCM_BUFFER_CAPACITY_BYTES.toLong())
                .toInt()
            pcmQueue.offer(
                frame,
                SONIOX_PCM_BUFFER_CAPACITY_BYTES - retained,
            )
        }
        // Recording the queue stats and draining run on the transport rather than on the capturing
        // thread.
        transport.post {
            if (abortRequested || terminated) return@post
            backpressure.record(stats)
            drainAudio(force = false)
        }
        return true
    }

    fun stopGracefully(onComplete: () -> Unit) = transport.post {
        if (terminated) {
            onComplete()
            return@post
        }
        // Repeated stop requests chain their callbacks, so each caller's onComplete runs when the
        // single stop finishes.
        stopCompletion = combineCallbacks(stopCompletion, onComplete)
        if (stopping) return@post
        stopping = true
        acceptingAudio = false
        // Pending credential fetches and socket opens are cancelled so no new connection starts
        // during the stop.
        transport.cancelConnectionAttempts()
        // With a live socket, buffered audio is flushed and the stream is finished before
        // completing. Without one, the stop completes at once.
        if (connected && transport.currentSocket() != null) {
            beginStopRetirement()
        } else {
            completeStop()
        }
    }

    fun abort() {
        // Reject further audio immediately; the socket itself is closed through transport.post.
        abortRequested = true
        acceptingAudio = false
        transport.post {
            if (terminated) return@post
            stopping = true
            // Any callbacks registered by stopGracefully are discarded rather than invoked.
            stopCompletion = null
            terminateSocket("capture aborted")
        }
    }

    private fun beginConnection(reconnect: Boolean) {
        if (stopping || terminated || abortRequested) return
        callbacks.onConnecting(reconnect)
        transport.requestCredential(::handleCredential)
    }

    /**
     * Retryable credential failures go through reconnect backoff. Any other failure ends the
     * session.
     */
    internal fun handleCredential(result: SonioxCredentialResult) {
        if (stopping || terminated || abortRequested) return
        when (result) {
            is SonioxCredentialResult.Success -> openWebSocket(result.apiKey)
            is SonioxCredentialResult.Failure ->
                if (result.retryable) scheduleReconnect(result.code, result.message) else fail(result.code, result.message)
        }
    }

    private fun openWebSocket(apiKey: String) {
        // Reset connection state before the new socket can report that it is open.
        authenticated = false
        connected = false
        transport.openSocket(apiKey)
    }

    internal fun handleOpen(
        socketGeneration: Long,
        webSocket: WebSocket,
        apiKey: String,
    ) {
        // A socket that opens after being replaced, or while a stop or abort is under way, is
        // closed instead of used.
        if (!isCurrent(socketGeneration, webSocket) || stopping || abortRequested) {
            webSocket.close(SONIOX_NORMAL_CLOSE_CODE, "stale connection")
            return
        }
        // The configuration is rebuilt per socket with the fresh API key. A throw here is treated
        // as not retryable.
        val config = try {
            SonioxSessionConfig.withCredential(configProvider(), apiKey)
        } catch (error: Exception) {
            fail(
                "soniox_configuration_invalid",
                "Speech-to-text settings are invalid. Restart the session.",
            )
            return
        }
        if (!transport.sendConfiguration(webSocket, config)) {
            scheduleReconnect(
                "soniox_configuration_send_failed",
                "Speech-to-text settings could not be sent. Check your connection and restart the session.",
            )
            return
        }
        // connected is set only after the configuration has been sent, so drainAudio cannot send
        // audio ahead of it.
        session.start()
        connected = true
        // The ready deadline is bound to this generation. handleReadyTimeout ignores it once the
        // generation changes or a result authenticates the socket.
        transport.schedule(
            SonioxDeadline.CONNECTION_READY,
            timing.connectionReadyTimeoutMs,
        ) { handleReadyTimeout(socketGeneration) }
        // Sends any audio that was buffered while no socket was connected.
        drainAudio(force = false)
    }

    internal fun handleMessage(socketGeneration: Long, text: String) {
        // Messages from a replaced socket are ignored. Unparseable text fails the whole session
        // rather than reconnecting.
        if (socketGeneration != transport.currentGeneration() || terminated || abortRequested) return
        val message = try {
            SonioxMessageParser.parse(text)
        } catch (error: Exception) {
            fail(
                "soniox_invalid_json",
                "Speech to text returned an unreadable response. Restart the session.",
            )
            return
        }
        when (message) {
            is SonioxMessage.Result -> handleResult(socketGeneration, message.value)
            is SonioxMessage.Error -> handleProtocolError(message.value)
        }
    }

    private fun handleResult(socketGeneration: Long, result: SonioxResult) {
        if (!authenticated) markAuthenticated()
        // A false return keeps streaming. A true return means the stream has ended: during a stop
        // it completes the stop, otherwise it reports onFinished and terminates.
        if (!session.accept(result)) return
        if (stopping) {
            completeStop()
            return
        }
        session.finishBoundary()
        callbacks.onFinished()
        terminateSocket("stream finished")
    }

    private fun markAuthenticated() {
        authenticated = true
        transport.cancel(SonioxDeadline.INITIAL_READY)
        transport.cancel(SonioxDeadline.CONNECTION_READY)
        // This is true after any earlier authentication or any reconnect attempt. For example, a
        // first connection that succeeds after one retryable credential failure (reconnectAttempts
        // = 1) reports true.
        val reconnected = everAuthenticated || reconnectAttempts > 0
        everAuthenticated = true
        // Resetting the count restarts backoff at the base delay after the next failure.
        reconnectAttempts = 0
        callbacks.onConnected(reconnected)
    }

    /**
     * Forced draining sends every queued frame regardless of socket backlog. Clearing connected
     * stops non-forced drains. If finishing the stream succeeds, a result, a close or an error
     * while stopping calls completeStop, or the finalization deadline does.
     */
    private fun beginStopRetirement() {
        val socket = transport.currentSocket()
        if (socket == null || !session.active) {
            completeStop()
            return
        }
        transport.cancel(SonioxDeadline.CONNECTION_READY)
        drainAudio(force = true)
        connected = false
        if (!transport.finishStream(socket)) {
            completeStop()
            return
        }
        transport.schedule(
            SonioxDeadline.FINALIZATION,
            timing.finalizationTimeoutMs,
            ::completeStop,
        )
    }

    private fun handleProtocolError(error: SonioxProtocolError) {
        // During a stop, any server error ends the stop instead of reconnecting.
        if (stopping) {
            completeStop()
            return
        }
        when {
            // This check must come first because fresh-stream errors also satisfy
            // isRetryableStreamError, and only this branch reconnects with zero delay.
            error.requiresFreshStream() ->
                scheduleReconnect(error.type, error.message, allowImmediate = true)
            error.isRetryableStreamError() ->
                scheduleReconnect(error.type, error.message)
            else ->
                fail(error.type, error.message)
        }
    }

    private fun handleReadyTimeout(socketGeneration: Long) {
        if (socketGeneration != transport.currentGeneration() || authenticated || stopping) return
        scheduleReconnect(
            "soniox_ready_timeout",
            "Speech to text did not accept the audio stream. Restart the session.",
        )
    }

    /**
     * Fires only if no result has ever arrived. Later connection problems are left to the
     * reconnect logic.
     */
    internal fun handleInitialReadyTimeout() {
        if (
            everAuthenticated ||
            stopping ||
            terminated ||
            abortRequested
        ) return
        fail(
            "soniox_initial_ready_timeout",
            "Speech to text did not become ready. Restart the session.",
        )
    }

    internal fun handleClosed(socketGeneration: Long, message: String) {
        if (socketGeneration != transport.currentGeneration() || terminated || abortRequested) return
        // While stopping, a close ends the stop. Otherwise an unexpected close of the current
        // socket triggers a reconnect.
        if (stopping) {
            completeStop()
            return
        }
        scheduleReconnect("soniox_connection_closed", message)
    }

    private fun scheduleReconnect(
        code: String,
        message: String,
        allowImmediate: Boolean = false,
    ) {
        if (stopping || terminated || abortRequested) return
        // At most one reconnect is pending, so several errors from one failure count as a single
        // attempt.
        if (transport.hasScheduled(SonioxDeadline.RECONNECT)) return
        session.finishBoundary()
        closeCurrentSocket(SONIOX_RETRY_CLOSE_CODE, code)
        // The cap is checked before incrementing, so the attempt that reaches the cap is still
        // scheduled and the next failure ends the session.
        if (reconnectAttempts >= SONIOX_MAX_RECONNECT_ATTEMPTS) {
            fail(code, message)
            return
        }
        // The delay is base × 2^attempts, capped. For example, with a 500 ms base and 15,000 ms
        // cap: 500, 1,000, 2,000, 4,000, 8,000, then 16,000 capped to 15,000.
        val delayMs = if (allowImmediate) {
            0L
        } else {
            (timing.reconnectBaseDelayMs * (1L shl reconnectAttempts))
                .coerceAtMost(timing.reconnectMaxDelayMs)
        }
        val nextAttempt = reconnectAttempts + 1
        reconnectAttempts = nextAttempt
        callbacks.onReconnecting(nextAttempt, delayMs)
        transport.schedule(SonioxDeadline.RECONNECT, delayMs) {
            beginConnection(reconnect = true)
        }
    }

    private fun drainAudio(force: Boolean) {
        // The flag is cleared on entry so that an overflow during this pass can schedule a new
        // retry.
        drainScheduled = false
        val socket = transport.currentSocket() ?: return
        if (!connected && !force) return
        while (true) {
            val audio = synchronized(audioLock) { pcmQueue.poll() } ?: break
            val remaining =
                (SONIOX_PCM_BUFFER_CAPACITY_BYTES - transport.queuedBytes(socket))
                    .coerceAtLeast(0L)
            // A frame that does not fit the socket's free room goes back to the head of the queue
            // to keep order. For example, with 3,300,000 bytes pending, only 60,000 bytes remain,
            // so a 96,000-byte frame waits for a retry.
            if (!force && audio.size > remaining) {
                synchronized(audioLock) { pcmQueue.offerFirst(audio) }
                scheduleDrain()
                break
            }
            if (transport.sendAudio(socket, audio)) {
                session.recordSentAudio(audio.size)
            } else {
                // On a send failure the frame is requeued and the socket is treated as closed.
                // That means a reconnect, or completing the stop if one is in progress.
                synchronized(audioLock) { pcmQueue.offerFirst(audio) }
                handleClosed(
                    transport.currentGeneration(),
                    "Audio could not reach speech to text. Check your connection and restart the session.",
                )
                break
            }
        }
        backpressure.record(synchronized(audioLock) { pcmQueue.stats() })
    }

    private fun scheduleDrain() {
        // Only one retry is pending at a time. None is scheduled while stopping, because the stop
        // path force-drains instead.
        if (drainScheduled || stopping) return
        drainScheduled = true
        transport.scheduleUntracked(SONIOX_DRAIN_RETRY_MS, TimeUnit.MILLISECONDS) { drainAudio(force = false) }
    }

    internal fun completeStop() {
        if (terminated) return
        transport.cancel(SonioxDeadline.FINALIZATION)
        // After an abort the session boundary is not finished.
        if (!abortRequested) session.finishBoundary()
        terminateSocket("capture ended")
        // The callback is taken and cleared before invoking, and it runs only after the socket and
        // transport are torn down.
        val completion = stopCompletion
        stopCompletion = null
        completion?.invoke()
    }

    private fun fail(code: String, message: String) {
        // The terminated check reports errors at most once. After an abort, errors are not
        // reported at all.
        if (terminated || abortRequested) return
        callbacks.onError(code, message)
        terminateSocket("capture failed")
    }

    /**
     * Termination is one-way. The queued audio is discarded and the transport is shut down, and
     * every later entry point exits on the terminated flag.
     */
    private fun terminateSocket(reason: String) {
        if (terminated) return
        terminated = true
        acceptingAudio = false
        transport.cancelConnectionAttempts()
        transport.cancel(SonioxDeadline.FINALIZATION)
        backpressure.cancel()
        closeCurrentSocket(SONIOX_NORMAL_CLOSE_CODE, reason)
        synchronized(audioLock) { pcmQueue.clear() }
        transport.shutdown()
    }

    private fun closeCurrentSocket(code: Int, reason: String) {
        transport.closeCurrent(code, reason)
        // Clearing both flags makes drainAudio hold audio and makes the next result count as a new
        // authentication.
        connected = false
        authenticated = false
    }

    private fun isCurrent(
        socketGeneration: Long,
        candidate: WebSocket,
    ): Boolean = transport.isCurrent(socketGeneration, candidate) &&
        !terminated &&
        !abortRequested

    /**
     * Earlier registrations run first, and the chain grows by one wrapper per call.
     */
    private fun combineCallbacks(first: (() -> Unit)?, second: () -> Unit): () -> Unit =
        {
            first?.invoke()
            second()
        }
}
