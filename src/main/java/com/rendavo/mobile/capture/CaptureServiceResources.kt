/*
 * Holds the resources one capture service needs and funnels its lifecycle work through a single
 * daemon thread. Speech-to-text clients are started and retired through a gate, and each is tagged
 * with a generation number so that callbacks from a replaced client can be told apart and ignored.
 * An audio sync client runs alongside and receives the same PCM buffers. Resume and session-limit
 * timers run on the same executor. Shutdown runs once: it stops new work, waits for the gate and
 * any pending archive finalizations, then closes network resources off-thread and stops the
 * executor.
 */
package com.rendavo.mobile.capture

import android.util.Log
import com.rendavo.mobile.soniox.SONIOX_CREDENTIAL_BUDGET_MS
import com.rendavo.mobile.soniox.SonioxCredentialClient
import com.rendavo.mobile.soniox.SONIOX_REALTIME_URL
import com.rendavo.mobile.soniox.SonioxRealtimeClient
import com.rendavo.mobile.soniox.SonioxTranscriptAssembler
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient

/**
 * 290 minutes, which is 17,400,000 ms.
 */
internal const val CAPTURE_SESSION_MAX_DURATION_MS = 290 * 60_000L

/**
 * The system property that points the speech-to-text WebSocket at another URL, such as a local
 * stand-in; unset, the real service is used.
 */
internal const val SONIOX_URL_PROPERTY = "rendavo.soniox.url"

internal class CaptureServiceResources(
    private val resourceShutdown: CaptureResourceShutdown = AsyncCaptureResourceShutdown()
) {
    /**
     * One thread, so posted operations and timers run one at a time in order. Daemon, so it never
     * keeps the process alive. The remove-on-cancel policy drops cancelled timers from the queue
     * instead of holding them until their delay passes.
     */
    val lifecycleExecutor: ScheduledThreadPoolExecutor =
        ScheduledThreadPoolExecutor(
            1,
            ThreadFactory { runnable ->
                Thread(runnable, "rendavo-capture-lifecycle").apply {
                    isDaemon = true
                }
            }
        ).apply {
            removeOnCancelPolicy = true
        }

    /**
     * A read timeout of 0 disables it, so a long-lived WebSocket that sits quiet is not closed.
     * The 20 s pings keep the connection alive instead.
     */
    private val webSocketHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * With newBuilder, this client shares the dispatcher and connection pool, so teardown of the
     * WebSocket client covers credential calls too. Only here are the whole call and each read
     * capped at the credential budget.
     */
    private val credentialHttpClient: OkHttpClient = webSocketHttpClient.newBuilder()
        .callTimeout(SONIOX_CREDENTIAL_BUDGET_MS, TimeUnit.MILLISECONDS)
        .readTimeout(SONIOX_CREDENTIAL_BUDGET_MS, TimeUnit.MILLISECONDS)
        .build()
    private val credentialClient = SonioxCredentialClient(credentialHttpClient)
    private val sonioxGeneration = AtomicLong(0L)
    private val sonioxClients = CaptureResourceGate<SonioxRealtimeClient?>()
    private val audioSyncFinalizations = MobileArchiveFinalizationTracker<MobileAudioSyncClient>()
    private var audioSyncClient: MobileAudioSyncClient? = null
    private var resumeTimeout: ScheduledFuture<*>? = null
    private var sessionLimitTimeout: ScheduledFuture<*>? = null
    private var shutdownStarted = false

    fun post(operation: () -> Unit) {
        try {
            lifecycleExecutor.execute(operation)
        } catch (_: RejectedExecutionException) {
            // The executor is already shut down; the operation is dropped.
        }
    }

    fun connectSoniox(
        baseUrl: String,
        authToken: String,
        sessionId: String,
        configProvider: () -> String,
        assembler: SonioxTranscriptAssembler,
        onEvent: (Long, CaptureSonioxEvent) -> Unit
    ) {
        // If the gate refuses a new start, the call does nothing.
        if (!sonioxClients.beginStart()) return

        // Each connect gets a new generation. Events are tagged with the value captured here, so
        // isCurrentSoniox can reject ones posted by an older client.
        val generation = sonioxGeneration.incrementAndGet()
        val client = try {
            SonioxRealtimeClient(
                client = webSocketHttpClient,
                credentialClient = credentialClient,
                apiBaseUrl = baseUrl,
                authToken = authToken,
                sessionId = sessionId,
                configProvider = configProvider,
                assembler = assembler,
                callbacks = CaptureSonioxCallbacks { event -> post { onEvent(generation, event) } },
                webSocketUrl = System.getProperty(SONIOX_URL_PROPERTY, SONIOX_REALTIME_URL),
            )
        } catch (exception: RuntimeException) {
            // Every accepted beginStart is matched by a completeStart, even when construction
            // throws.
            sonioxClients.completeStart(null)
            throw exception
        }

        try {
            client.connect()
        } finally {
            // In a finally block, so the client is still handed to the gate if connect throws. The
            // exception then still propagates.
            sonioxClients.completeStart(client)
        }
    }

    fun isCurrentSoniox(generation: Long) = generation == sonioxGeneration.get()

    /**
     * The same buffer goes to both sinks, and either one may be absent.
     */
    fun sendPcm(bytes: ByteArray, byteCount: Int) {
        sonioxClients.current()?.sendPcm(bytes, byteCount)
        audioSyncClient?.sendPcm(bytes, byteCount)
    }

    fun startAudioSync(baseUrl: String, authToken: String, sessionId: String, segmentIndex: Int) {
        // Any earlier sync client is aborted rather than left streaming next to its replacement.
        audioSyncClient?.abort()
        val client = MobileAudioSyncClient(webSocketHttpClient, lifecycleExecutor)
        client.start(baseUrl, authToken, sessionId, segmentIndex)
        audioSyncClient = client
    }

    fun stopAudioSync(
        transcriptJson: String,
        forceComplete: Boolean,
        onComplete: (MobileArchiveResult) -> Unit = {}
    ) {
        // The client is detached and registered as retiring before stop is called, so that its
        // result is recorded against it.
        audioSyncClient?.also { client ->
            audioSyncClient = null
            audioSyncFinalizations.retire(client)
            client.stop(transcriptJson, forceComplete) { result ->
                audioSyncFinalizations.complete(client, result)
            }
        }
        // Called whether or not a client was active here.
        audioSyncFinalizations.awaitCurrent(onComplete)
    }

    fun abortAudioSync() {
        audioSyncClient?.abort()
        audioSyncClient = null
    }

    fun retireSonioxGracefully(onComplete: () -> Unit) {
        val client = sonioxClients.current()
            ?: run {
                // With no current client, onComplete runs at once on the caller's thread.
                onComplete()
                return
            }
        client.stopGracefully {
            post {
                // The generation is bumped only if this client was still current. Late events from
                // it then fail isCurrentSoniox, while a newer client's generation is left alone.
                if (sonioxClients.clear(client)) sonioxGeneration.incrementAndGet()
                onComplete()
            }
        }
    }

    fun abortSoniox() {
        // The bump comes before abort, so events the old client has already posted are seen as
        // stale.
        sonioxGeneration.incrementAndGet()
        sonioxClients.take()?.abort()
    }

    fun scheduleResumeTimeout(delayMs: Long, operation: () -> Unit) {
        cancelResumeTimeout()
        // The timer posts the operation instead of running it, so the operation queues behind work
        // already submitted.
        resumeTimeout = lifecycleExecutor.schedule({ post(operation) }, delayMs, TimeUnit.MILLISECONDS)
    }

    fun markResumeTimeoutElapsed() {
        resumeTimeout = null
    }

    fun cancelResumeTimeout() {
        resumeTimeout?.cancel(false)
        resumeTimeout = null
    }

    fun scheduleSessionLimit(delayMs: Long = CAPTURE_SESSION_MAX_DURATION_MS, operation: () -> Unit) {
        cancelSessionLimit()
        sessionLimitTimeout = lifecycleExecutor.schedule({
            // Cleared before the operation runs, so the operation may schedule a new limit without
            // that one being lost.
            sessionLimitTimeout = null
            operation()
        }, delayMs, TimeUnit.MILLISECONDS)
    }

    fun cancelSessionLimit() {
        sessionLimitTimeout?.cancel(false)
        sessionLimitTimeout = null
    }

    fun shutdown() {
        // A second call returns at once, so teardown never runs twice.
        if (shutdownStarted) return
        shutdownStarted = true
        sonioxGeneration.incrementAndGet()
        abortAudioSync()
        cancelResumeTimeout()
        cancelSessionLimit()

        // Network resources close only after the gate hands over its retiring client and pending
        // archive results settle. After the executor shuts down, post silently drops work.
        sonioxClients.close { retiringClient ->
            audioSyncFinalizations.awaitCurrent {
                resourceShutdown.submit { closeNetworkResources(retiringClient) }
                lifecycleExecutor.shutdown()
            }
        }
    }

    private fun closeNetworkResources(retiringClient: SonioxRealtimeClient?) {
        // Each step is wrapped separately, so one failure does not skip the rest.
        runCleanup("abort Soniox") { retiringClient?.abort() }
        runCleanup("cancel HTTP calls") { webSocketHttpClient.dispatcher.cancelAll() }
        runCleanup("stop HTTP executor") { webSocketHttpClient.dispatcher.executorService.shutdown() }
        runCleanup("evict HTTP connections") { webSocketHttpClient.connectionPool.evictAll() }
    }

    /**
     * Only RuntimeException is caught; errors still propagate.
     */
    private fun runCleanup(label: String, operation: () -> Unit) {
        try {
            operation()
        } catch (exception: RuntimeException) {
            // Log and continue so the remaining cleanup steps still run.
            Log.w("InterpreterCapture", "Failed to $label during service teardown.", exception)
        }
    }
}
