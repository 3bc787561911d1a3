package com.rendavo.mobile.soniox

import org.json.JSONObject

internal object SonioxMessageParser {
    fun parse(text: String): SonioxMessage {
        // Malformed JSON throws here, so callers must handle the exception.
        val root = JSONObject(text)
        val errorMessage = root.nullableString("error_message")
        // An empty error_message counts as absent, and the frame is parsed as a result.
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
                // Non-object entries in tokens are skipped without failing the frame.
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
