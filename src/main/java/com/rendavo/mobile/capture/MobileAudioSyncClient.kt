package com.rendavo.mobile.capture

import org.json.JSONObject

/**
 * Null raw, malformed JSON, a format mismatch or a ticket other than 43 characters from A-Z, a-z,
 * 0-9, '_' or '-' all yield null.
 */
internal fun parseMobileAudioSyncTicket(raw: String?, expectedFormat: String): String? = try {
    val response = JSONObject(raw ?: "")
    if (response.optString("audioFormat") != expectedFormat) return null
    response.optString("ticket").takeIf { it.matches(Regex("^[A-Za-z0-9_-]{43}$")) }
} catch (e: Exception) {
    null
}
