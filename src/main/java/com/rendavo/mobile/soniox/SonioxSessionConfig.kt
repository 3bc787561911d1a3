/*
 * Builds the session JSON in two steps. sanitize removes any api_key and forces the model, 16-bit
 * little-endian PCM, a 48 kHz sample rate and mono, so the config it returns holds no credential.
 * withCredential then adds back a key, which must not be blank. Both methods throw JSONException
 * on malformed JSON.
 */
package com.rendavo.mobile.soniox

import org.json.JSONException
import org.json.JSONObject

internal object SonioxSessionConfig {
    const val SAMPLE_RATE = 48_000
    const val CHANNEL_COUNT = 1

    @Throws(JSONException::class)
    fun sanitize(rawConfigJson: String): String =
        JSONObject(rawConfigJson)
            .apply {
                remove("api_key")
                put("model", "stt-rt-v5")
                put("audio_format", "pcm_s16le")
                put("sample_rate", SAMPLE_RATE)
                put("num_channels", CHANNEL_COUNT)
            }.toString()

    @Throws(JSONException::class)
    fun withCredential(sanitizedConfigJson: String, apiKey: String): String {
        require(apiKey.isNotBlank()) { "Speech-to-text access is missing. Restart the session." }
        return JSONObject(sanitizedConfigJson)
            .put("api_key", apiKey).toString()
    }
}
