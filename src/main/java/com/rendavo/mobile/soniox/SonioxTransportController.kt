/*
 * Manages Soniox WebSocket connections around a single daemon thread: credential results, socket
 * callbacks and named deadlines all run on its executor. Each openSocket increments a generation,
 * and every listener callback carries the generation it was opened with. Together with isCurrent,
 * this lets handlers ignore events from replaced or closed sockets. closeCurrent bumps the
 * generation before closing, so late callbacks from the old socket compare as stale.
 */
package com.rendavo.mobile.soniox

import java.util.EnumMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal const val SONIOX_REALTIME_URL = "wss://stt-rt.soniox.com/transcribe-websocket"

internal const val SONIOX_NORMAL_CLOSE_CODE = 1000

internal const val SONIOX_RETRY_CLOSE_CODE = 1011

internal const val SONIOX_DRAIN_RETRY_MS = 10L

internal const val SONIOX_MAX_RECONNECT_ATTEMPTS = 8

/**
 * Owns Soniox WebSocket generations and deadlines. Socket callbacks are
 * posted to its single-threaded executor.
 */
internal class SonioxTransportController(
  private val client: OkHttpClient,
  private val credentialClient: SonioxCredentialProvider,
  private val apiBaseUrl: String,
  private val authToken: String,
  private val sessionId: String,
  private val webSocketUrl: String,
  private val onOpened: (Long, WebSocket, String) -> Unit,
  private val onText: (Long, String) -> Unit,
  private val onTerminated: (Long, String) -> Unit
) {
  /**
   * With removeOnCancelPolicy, cancelled deadline tasks leave the queue at once instead of
   * lingering until their delay.
   */
  private val executor =
    ScheduledThreadPoolExecutor(1) { runnable ->
      Thread(runnable, "rendavo-soniox-control").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }

  /**
   * Holds at most one pending future per deadline kind. EnumMap is unsynchronized, so its use
   * relies on running on the executor thread.
   */
  private val deadlines = EnumMap<SonioxDeadline, ScheduledFuture<*>>(SonioxDeadline::class.java)
  private var credentialCall: Call? = null
  private var generation = 0L
  @Volatile private var socket: WebSocket? = null

  /**
   * After shutdown, execute throws RejectedExecutionException; it is swallowed so late callbacks
   * become no-ops.
   */
  fun post(operation: () -> Unit) {
    try {
      executor.execute(operation)
    } catch (ignored: RejectedExecutionException) {
      // The executor has been shut down; the operation is dropped.
    }
  }

  fun scheduler(): ScheduledThreadPoolExecutor = executor

  fun requestCredential(onResult: (SonioxCredentialResult) -> Unit) {
    // The fetch callback is re-posted so that credentialCall is cleared and onResult runs on the
    // executor thread.
    credentialCall = credentialClient.fetch(apiBaseUrl, authToken, sessionId) { result ->
      post {
        credentialCall = null
        onResult(result)
      }
    }
  }

  fun openSocket(apiKey: String) {
    // The generation is captured before the listener is built, so all of this socket's callbacks
    // carry it.
    val socketGeneration = ++generation
    val request = Request.Builder().url(webSocketUrl).build()
    socket = client.newWebSocket(request, listener(socketGeneration, apiKey))
  }

  fun schedule(deadline: SonioxDeadline, delayMs: Long, operation: () -> Unit) {
    // Cancels any earlier future of the same kind, keeping one pending per deadline.
    cancel(deadline)
    deadlines[deadline] =
      executor.schedule({
        // The entry is removed before the operation runs, so hasScheduled is false during it and
        // the operation may reschedule the same deadline.
        deadlines.remove(deadline)
        operation()
      }, delayMs, TimeUnit.MILLISECONDS)
  }

  /**
   * The returned future is not stored in deadlines, so cancel and cancelConnectionAttempts never
   * touch it; the caller must keep it.
   */
  fun scheduleUntracked(delay: Long, unit: TimeUnit, operation: () -> Unit): ScheduledFuture<*> =
    executor.schedule({ operation() }, delay, unit)

  fun cancel(deadline: SonioxDeadline) {
    deadlines.remove(deadline)?.cancel(false)
  }

  fun hasScheduled(deadline: SonioxDeadline): Boolean = deadlines.containsKey(deadline)

  fun cancelConnectionAttempts() {
    credentialCall?.cancel()
    credentialCall = null
    cancel(SonioxDeadline.RECONNECT)
    cancel(SonioxDeadline.INITIAL_READY)
    cancel(SonioxDeadline.CONNECTION_READY)
  }

  fun currentGeneration(): Long = generation

  fun currentSocket(): WebSocket? = socket

  fun queuedBytes(): Long = socket?.queueSize() ?: 0L

  fun queuedBytes(candidate: WebSocket): Long = candidate.queueSize()

  /**
   * Both checks must hold: generation catches sockets closed via closeCurrent, and identity
   * catches a different socket object.
   */
  fun isCurrent(socketGeneration: Long, candidate: WebSocket): Boolean =
    socketGeneration == generation && socket === candidate

  fun sendConfiguration(candidate: WebSocket, config: String): Boolean = candidate.send(config)

  fun sendAudio(candidate: WebSocket, frame: ByteArray): Boolean = candidate.send(frame.toByteString())

  fun finishStream(candidate: WebSocket): Boolean = candidate.send(ByteString.EMPTY)

  fun closeCurrent(code: Int, reason: String) {
    // The generation is bumped first so callbacks from the closing socket fail isCurrent.
    generation += 1L
    val previous = socket
    socket = null
    previous?.close(code, reason.take(MAX_CLOSE_REASON_LENGTH))
  }

  fun shutdown() {
    // Already queued tasks may still run, but later posts are rejected and silently dropped by
    // post.
    executor.shutdown()
  }

  private fun listener(socketGeneration: Long, apiKey: String): SonioxSocketListener =
    SonioxSocketListener(
      onOpen = { webSocket -> post { onOpened(socketGeneration, webSocket, apiKey) } },
      onText = { text -> post { onText(socketGeneration, text) } },
      onTerminated = { reason -> post { onTerminated(socketGeneration, reason) } },
    )

  private companion object {
    const val MAX_CLOSE_REASON_LENGTH = 120
  }
}
