/*
 * Runs one billing session's HTTP calls through OkHttp. A daemon thread posts a heartbeat with the
 * last recorded activity time until told to stop, while end, pause and resume each post on their
 * own daemon thread and report through a callback. Volatile fields hold the heartbeat call, the
 * loop thread and the activity timestamp, which callers and worker threads share. Starting a loop
 * always stops the previous one first, and stopHeartbeatLoop cancels the pending request and
 * interrupts the thread. Every request is a bearer-authenticated JSON POST built by
 * billingRequest.
 */
package com.rendavo.mobile.capture

import kotlin.concurrent.thread
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal class BillingSessionClient {
    private val client = OkHttpClient()
    /**
     * Set for each heartbeat request so stopHeartbeatLoop can cancel an execute that is blocking
     * on another thread.
     */
    @Volatile
    private var heartbeatCall: Call? = null
    @Volatile
    private var heartbeatThread: Thread? = null
    /**
     * Zero means no activity is recorded, and heartbeats then leave out lastActivityAt; any thread
     * may write it.
     */
    @Volatile
    private var lastActivityAtMs = 0L

    fun markActivity(timestampMs: Long) {
        lastActivityAtMs = timestampMs
    }

    fun startHeartbeatLoop(
        sessionId: String?,
        apiBaseUrl: String?,
        authToken: String?,
        shouldContinue: () -> Boolean,
        onWarning: (Long, String) -> Unit,
        onShouldStop: (String) -> Unit,
    ) {
        // Runs even when the new arguments are invalid, so bad credentials leave no loop running.
        stopHeartbeatLoop()
        if (sessionId.isNullOrBlank() || apiBaseUrl.isNullOrBlank() || authToken.isNullOrBlank()) {
            return
        }

        heartbeatThread = thread(
            name = "rendavo-billing-heartbeat",
            isDaemon = true,
        ) {
            // The first heartbeat goes out at once, and later ones follow 15 seconds after each
            // request finishes rather than on a fixed clock.
            while (shouldContinue() && !Thread.currentThread().isInterrupted) {
                val shouldStop = sendHeartbeat(
                    sessionId = sessionId,
                    apiBaseUrl = apiBaseUrl,
                    authToken = authToken,
                    onWarning = onWarning,
                    onShouldStop = onShouldStop,
                )
                // sendHeartbeat has already called onShouldStop by this point.
                if (shouldStop) {
                    return@thread
                }
                try {
                    Thread.sleep(HEARTBEAT_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    return@thread
                }
            }
        }
    }

    fun stopHeartbeatLoop() {
        // Cancelling makes the blocking execute throw, and sendHeartbeat swallows that; the
        // interrupt then ends the loop at its next check or sleep.
        heartbeatCall?.cancel()
        heartbeatCall = null
        heartbeatThread?.interrupt()
        heartbeatThread = null
    }

    fun endAsync(
        sessionId: String?,
        apiBaseUrl: String?,
        authToken: String?,
        onComplete: (Boolean) -> Unit = {},
    ) {
        // On invalid input the callback runs synchronously on the caller's thread, and no request
        // is made.
        if (sessionId.isNullOrBlank() || apiBaseUrl.isNullOrBlank() || authToken.isNullOrBlank()) {
            onComplete(false)
            return
        }

        thread(
            name = "rendavo-billing-end",
            isDaemon = true,
        ) {
            val body = JSONObject()
                .put("sessionId", sessionId)
                .toString()
            val request = billingRequest(
                apiBaseUrl = apiBaseUrl,
                authToken = authToken,
                path = "/api/session/end",
                jsonBody = body,
            )

            // At most 3 attempts, 1 second apart, with no wait after the last, so a failing end
            // costs 3 requests and 2 seconds of sleep. A 2xx or 404 counts as done; any other
            // status or an exception retries.
            var attempt = 0
            var success = false
            while (attempt < END_ATTEMPTS) {
                success = try {
                    client.newCall(request).execute().use { response ->
                        response.isSuccessful || response.code == 404
                    }
                } catch (_: Exception) {
                    false
                }
                if (success) {
                    break
                }
                attempt += 1
                if (attempt < END_ATTEMPTS) {
                    Thread.sleep(END_RETRY_DELAY_MS)
                }
            }
            // Runs on the worker thread, not the caller's.
            onComplete(success)
        }
    }

    internal fun pauseAsync(
        sessionId: String?,
        apiBaseUrl: String?,
        authToken: String?,
        onComplete: (BillingStateMutationResult) -> Unit,
    ) {
        mutateStateAsync(
            sessionId = sessionId,
            apiBaseUrl = apiBaseUrl,
            authToken = authToken,
            path = "/api/session/pause",
            expectedState = "paused",
            onComplete = onComplete,
        )
    }

    internal fun resumeAsync(
        sessionId: String?,
        apiBaseUrl: String?,
        authToken: String?,
        onComplete: (BillingStateMutationResult) -> Unit,
    ) {
        mutateStateAsync(
            sessionId = sessionId,
            apiBaseUrl = apiBaseUrl,
            authToken = authToken,
            path = "/api/session/resume",
            expectedState = "running",
            onComplete = onComplete,
        )
    }

    /**
     * Later heartbeats omit lastActivityAt until markActivity sets a positive time again.
     */
    fun resetActivity() {
        lastActivityAtMs = 0L
    }

    // Returns true when the heartbeat loop should stop.
    private fun sendHeartbeat(
        sessionId: String,
        apiBaseUrl: String,
        authToken: String,
        onWarning: (Long, String) -> Unit,
        onShouldStop: (String) -> Unit,
    ): Boolean {
        // The field is read on every heartbeat, so the latest markActivity value is sent.
        val payload = JSONObject().put("sessionId", sessionId)
        if (lastActivityAtMs > 0L) {
            payload.put("lastActivityAt", lastActivityAtMs)
        }
        val request = billingRequest(
            apiBaseUrl = apiBaseUrl,
            authToken = authToken,
            path = "/api/session/heartbeat",
            jsonBody = payload.toString(),
        )
        val call = client.newCall(request)
        heartbeatCall = call
        return try {
            // The body is parsed whatever the status, so an error response can still carry a
            // warning or shouldStop.
            call.execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val parsed = raw.toJsonObjectOrNull()
                emitBillingWarning(parsed, onWarning)
                // A shouldStop flag in the body wins over the status code. The reason falls back
                // to REASON_BILLING when the key is absent.
                if (parsed?.optBoolean("shouldStop", false) == true) {
                    onShouldStop(parsed.optString("reason", CaptureServiceContract.REASON_BILLING))
                    return true
                }
                // Only 400, 401, 403 or 404 end the loop. A 503 or a network error returns false,
                // and the loop retries 15 seconds later.
                if (!response.isSuccessful && response.code in TERMINAL_STATUS_CODES) {
                    onShouldStop(CaptureServiceContract.REASON_BILLING)
                    return true
                }
                false
            }
        } catch (_: Exception) {
            // Cancellation lands here too, and the interrupt, not this value, ends the loop.
            false
        } finally {
            // The identity check keeps an old loop's finishing request from clearing a call that a
            // newly started loop has already stored.
            if (heartbeatCall === call) {
                heartbeatCall = null
            }
        }
    }

    private fun mutateStateAsync(
        sessionId: String?,
        apiBaseUrl: String?,
        authToken: String?,
        path: String,
        expectedState: String,
        onComplete: (BillingStateMutationResult) -> Unit,
    ) {
        if (sessionId.isNullOrBlank() || apiBaseUrl.isNullOrBlank() || authToken.isNullOrBlank()) {
            onComplete(BillingStateMutationResult.FAILED)
            return
        }

        thread(
            name = "rendavo-billing-state",
            isDaemon = true,
        ) {
            val body = JSONObject()
                .put("sessionId", sessionId)
                .toString()
            val request = billingRequest(
                apiBaseUrl = apiBaseUrl,
                authToken = authToken,
                path = path,
                jsonBody = body,
            )
            val result = try {
                client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    val parsed = raw.toJsonObjectOrNull()
                    // Order matters: shouldStop wins even on an error status. SUCCESS needs a 2xx,
                    // success true and the expected state, so a resume answered with state
                    // "paused" gives FAILED.
                    when {
                        parsed?.optBoolean("shouldStop", false) == true ->
                            BillingStateMutationResult.SHOULD_STOP
                        response.isSuccessful &&
                            parsed?.optBoolean("success", false) == true &&
                            parsed.optString("state") == expectedState ->
                            BillingStateMutationResult.SUCCESS
                        else ->
                            BillingStateMutationResult.FAILED
                    }
                }
            } catch (_: Exception) {
                BillingStateMutationResult.FAILED
            }
            // Runs on the worker thread, also when an exception occurred.
            onComplete(result)
        }
    }

    private fun billingRequest(
        apiBaseUrl: String,
        authToken: String,
        path: String,
        jsonBody: String,
    ): Request {
        // Trailing slashes on the base are stripped so that joining it with a path that begins
        // with '/' never produces a double slash.
        val url = "${apiBaseUrl.trimEnd('/')}$path"
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $authToken")
            .post(jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    private fun emitBillingWarning(
        parsed: JSONObject?,
        onWarning: (Long, String) -> Unit,
    ) {
        // Only these two warning values reach onWarning. Missing or other values are dropped.
        val warning = parsed?.optString("warning").orEmpty()
        if (warning != "low_balance" && warning != "low_free_trial") {
            return
        }
        onWarning(
            parsed?.optLong("freeSecondsRemaining", 0L)?.coerceAtLeast(0L) ?: 0L,
            warning,
        )
    }

    companion object {
        private const val HEARTBEAT_INTERVAL_MS = 15_000L
        private const val END_ATTEMPTS = 3
        private const val END_RETRY_DELAY_MS = 1_000L
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Checked only when the response is not successful.
         */
        private val TERMINAL_STATUS_CODES = setOf(400, 401, 403, 404)
    }
}

/**
 * Bodies that are not a JSON object give null, so callers treat them as having no fields.
 */
private fun String.toJsonObjectOrNull(): JSONObject? = try {
    JSONObject(this)
} catch (_: Exception) {
    null
}
