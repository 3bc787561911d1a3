/*
 * Turns one JSON text frame from the speech service into a SonioxMessage. A non-empty
 * error_message makes it an Error and skips token parsing. Otherwise the tokens and
 * processed-audio counters become a Result, and absent fields get defaults. The nullable helpers
 * tell a missing or JSON-null field apart from a present one, so optional token fields stay null
 * rather than empty or zero.
 */
package com.rendavo.mobile.soniox

import org.json.JSONObject

internal object SonioxMessageParser {
    fun parse(text: String): SonioxMessage {
        // This is not caught here: text that is not a JSON object throws JSONException to the
        // caller.
        val root = JSONObject(text)
        val errorMessage = root.nullableString("error_message")
        // An error frame wins even when tokens are present; a missing error_type becomes
        // soniox_error and a missing error_code stays null.
        if (!errorMessage.isNullOrEmpty()) {
            return SonioxMessage.Error(
                SonioxProtocolError(
                    code = root.nullableInt("error_code"),
                    type = root.nullableString("error_type") ?: "soniox_error",
                    message = errorMessage,
                    requestId = root.nullableString("request_id"),
                ),
            )
        }
        val tokens = root.optJSONArray("tokens")
        val parsedTokens = mutableListOf<SonioxToken>()
        if (tokens != null) {
            for (index in 0 until tokens.length()) {
                // Entries that are not objects, such as null or a bare string, are skipped without
                // failing the whole frame.
                val token = tokens.optJSONObject(index) ?: continue
                parsedTokens.add(parseToken(token))
            }
        }
        return SonioxMessage.Result(
            SonioxResult(
                tokens = parsedTokens,
                finalAudioProcessedMs = root.optLong("final_audio_proc_ms", 0),
                totalAudioProcessedMs = root.optLong("total_audio_proc_ms", 0),
                finished = root.optBoolean("finished", false),
            ),
        )
    }

    /**
     * text defaults to empty and is_final to false, while speaker, language and timing fields stay
     * null when absent.
     */
    private fun parseToken(token: JSONObject): SonioxToken =
        SonioxToken(
            text = token.optString("text", ""),
            isFinal = token.optBoolean("is_final", false),
            speaker = token.nullableString("speaker"),
            language = token.nullableString("language"),
            sourceLanguage = token.nullableString("source_language"),
            startMs = token.nullableLong("start_ms"),
            endMs = token.nullableLong("end_ms"),
            translationStatus = token.nullableString("translation_status"),
        )
}

/**
 * An empty string counts as a missing field and also returns null.
 */
internal fun JSONObject.nullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotEmpty() } else null

/**
 * A present but non-numeric value returns 0 from optLong here and from optInt below, not null.
 */
internal fun JSONObject.nullableLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

internal fun JSONObject.nullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null
