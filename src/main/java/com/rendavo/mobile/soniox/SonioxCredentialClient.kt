/*
 * Fetches a temporary speech-to-text API key over HTTP and delivers it to a callback as a success
 * or a coded failure. fetch checks its inputs, builds an authenticated GET to api/temp-key and
 * queues it on OkHttp asynchronously. It returns the Call so the caller can cancel it. Non-2xx
 * statuses map to failure codes with a retryable flag, and a 2xx reply must be a JSON object with
 * a non-blank apiKey.
 */
package com.rendavo.mobile.soniox

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal class SonioxCredentialClient(
    private val client: OkHttpClient,
) : SonioxCredentialProvider {
    /**
     * Returns null only when the request could not be built, and in that case the callback has
     * already run on the caller's thread before the return.
     */
    override fun fetch(
        apiBaseUrl: String,
        authToken: String,
        sessionId: String,
        callback: (SonioxCredentialResult) -> Unit,
    ): Call? {
        val request =
            buildRequest(apiBaseUrl, authToken, sessionId)
                ?: run {
                    callback(
                        SonioxCredentialResult.Failure(
                            code = "credential_request_invalid",
                            message = "Speech-to-text access could not be prepared. Restart the session.",
                            retryable = false,
                        ),
                    )
                    return null
                }
        val call = client.newCall(request)
        // enqueue returns at once, so the callback never runs inside fetch here; it fires later on
        // an OkHttp background thread.
        call.enqueue(responseCallback(callback))
        return call
    }

    private fun buildRequest(
        apiBaseUrl: String,
        authToken: String,
        sessionId: String,
    ): Request? {
        // A blank token or session ID is rejected up front instead of being sent as an empty
        // Bearer header or query value.
        if (authToken.isBlank() || sessionId.isBlank()) return null
        val base = apiBaseUrl.trimEnd('/').toHttpUrlOrNull() ?: return null
        val url =
            base.newBuilder()
                .addPathSegments("api/temp-key")
                .addQueryParameter("sessionId", sessionId)
                .build()
        return Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()
    }

    private fun responseCallback(callback: (SonioxCredentialResult) -> Unit): Callback =
        object : Callback {
            override fun onFailure(
                call: Call,
                exception: IOException,
            ) {
                // A canceled call also reports an IOException here, and returning early keeps a
                // cancellation from showing up as a retryable network error.
                if (call.isCanceled()) return
                callback(
                    SonioxCredentialResult.Failure(
                        code = "credential_network_error",
                        message =
                            exception.message
                                ?: "Speech to text could not connect. Check your connection and try again.",
                        retryable = true,
                    ),
                )
            }

            override fun onResponse(
                call: Call,
                response: Response,
            ) {
                // use closes the response even if parsing throws; parsing and the callback both
                // run on this OkHttp thread.
                response.use { callback(parseResponse(it)) }
            }
        }

    internal fun parseResponse(response: Response): SonioxCredentialResult {
        // The body is read in full before the status check so error replies can supply their own
        // message; a missing body becomes an empty string.
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) return failureForStatus(response.code, body)
        // A body that is not a JSON object, or that lacks a non-blank apiKey, gives a
        // non-retryable invalid-response failure even on a 2xx status.
        val payload = body.toJsonObjectOrNull()
        val apiKey = payload?.optString("apiKey").orEmpty()
        if (apiKey.isBlank()) {
            return SonioxCredentialResult.Failure(
                code = "credential_invalid_response",
                message = "Speech to text returned an invalid response. Try again.",
                retryable = false,
            )
        }
        return SonioxCredentialResult.Success(
            apiKey = apiKey,
            expiresAt = payload?.opt("expiresAt")?.takeIf { it != JSONObject.NULL }?.toString(),
        )
    }

    private fun failureForStatus(status: Int, body: String): SonioxCredentialResult.Failure {
        // For every status, the message is the body's error field when present and non-blank,
        // otherwise the generic sign-in text.
        val error = body.toJsonObjectOrNull()?.optString("error").orEmpty().ifBlank {
            "Speech-to-text access was rejected. Sign in again or restart the session."
        }
        // Only 408, 429 and 5xx are retryable. Example: 503 with body {"error":"busy"} gives
        // credential_temporarily_unavailable, message busy, retryable true; 404 with plain text
        // gives credential_request_rejected with the generic message.
        return when (status) {
            401 -> SonioxCredentialResult.Failure("credential_auth_expired", error, false)
            403 -> SonioxCredentialResult.Failure("credential_session_rejected", error, false)
            408, 429 ->
                SonioxCredentialResult.Failure(
                    "credential_temporarily_unavailable",
                    error,
                    true,
                )
            in 500..599 ->
                SonioxCredentialResult.Failure(
                    "credential_temporarily_unavailable",
                    error,
                    true,
                )
            else -> SonioxCredentialResult.Failure("credential_request_rejected", error, false)
        }
    }
}

/**
 * Any parse exception is swallowed, so malformed text, an empty string or a top-level JSON array
 * all yield null.
 */
internal fun String.toJsonObjectOrNull(): JSONObject? =
    try {
        JSONObject(this)
    } catch (_: Exception) {
        null
    }
