/*
 * Sends one caption to a translation service over HTTP and turns the reply into a success or
 * failure result. A caller builds a Call with createCall, passes it to enqueue, and gets the
 * result through onComplete on OkHttp's callback thread. Transport errors, non-2xx statuses,
 * bodies that are not JSON and missing or blank fields all become the same Failure value, so
 * callers cannot tell them apart. close shuts down the client this instance holds.
 */
package com.rendavo.mobile.capture

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal class OverlayTranslationClient(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Returns the Call without starting it, so the caller holds it and can cancel it; nothing is
     * sent until enqueue is called with it.
     */
    fun createCall(value: OverlayTranslationHttpRequest): Call {
        val request = Request.Builder()
            .url("${value.apiBaseUrl.trimEnd('/')}/api/translate")
            .header("Authorization", "Bearer ${value.authToken}")
            .header("Accept", "application/json")
            .post(requestBody(value).toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        return client.newCall(request)
    }

    fun enqueue(call: Call, onComplete: (OverlayTranslationHttpResult) -> Unit) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                onComplete(OverlayTranslationHttpResult.Failure)
            }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    // use closes the response even if parsing throws; the catch below turns any
                    // such exception, including a failed body read, into Failure so onComplete
                    // still runs once.
                    response.use { parseResponse(it) }
                } catch (error: Exception) {
                    OverlayTranslationHttpResult.Failure
                }
                onComplete(result)
            }
        })
    }

    fun close() {
        // Cancelling first makes queued and running calls end through onFailure, reporting
        // Failure, before the executor is shut down; evictAll then closes pooled connections.
        client.dispatcher.cancelAll()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    private fun requestBody(value: OverlayTranslationHttpRequest): JSONObject {
        val direction = value.direction
        // The variant keys are left out when null, not sent as JSON null.
        return JSONObject()
            .put("sessionId", value.sessionId)
            .put("text", value.source.sourceText)
            .put("context", value.source.previousFinalizedCaption)
            .put("sourceLanguage", direction.sourceLanguage)
            .putOptional("sourceLanguageVariant", direction.sourceLanguageVariant)
            .put("targetLanguage", direction.targetLanguage)
            .putOptional("targetLanguageVariant", direction.targetLanguageVariant)
            .put("domain", value.config.domain)
            .put("customInstructions", value.config.customInstructions)
            .put("translationTerms", value.config.translationTerms.toJson())
    }

    private fun parseResponse(response: Response): OverlayTranslationHttpResult {
        if (!response.isSuccessful) {
            return OverlayTranslationHttpResult.Failure
        }
        // Each required field must be present, non-null and non-blank after trimming, or the whole
        // reply is Failure.
        val body = response.body?.string() ?: return OverlayTranslationHttpResult.Failure
        val json = body.toJsonObject() ?: return OverlayTranslationHttpResult.Failure
        val translatedText = json.nonBlank("translation") ?: return OverlayTranslationHttpResult.Failure
        val sourceLanguage = json.nonBlank("sourceLanguage") ?: return OverlayTranslationHttpResult.Failure
        val targetLanguage = json.nonBlank("targetLanguage") ?: return OverlayTranslationHttpResult.Failure
        return OverlayTranslationHttpResult.Success(translatedText, sourceLanguage, targetLanguage)
    }

    private companion object {
        val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * Each term becomes an object with "source" and "target"; an empty list gives an empty array.
 */
private fun List<OverlayTranslationTerm>.toJson(): JSONArray {
    val array = JSONArray()
    forEach { term ->
        array.put(JSONObject().put("source", term.source).put("target", term.target))
    }
    return array
}

private fun JSONObject.putOptional(name: String, value: String?): JSONObject {
    return if (value == null) this else put(name, value)
}

private fun String.toJsonObject(): JSONObject? {
    return try {
        JSONObject(this)
    } catch (error: Exception) {
        null
    }
}

private fun JSONObject.nonBlank(name: String): String? {
    if (!has(name) || isNull(name)) return null
    // The null check runs first because optString would otherwise return the text "null"; a value
    // of "  " trims to empty and gives null.
    return optString(name).trim().takeIf { it.isNotEmpty() }
}
