@file:JvmName("CaptureSnapshotJournalKt")

package com.rendavo.mobile.capture

import org.json.JSONObject

internal fun JSONObject.putNullable(name: String, value: String?): JSONObject =
    put(name, value ?: JSONObject.NULL)

/**
 * A missing key, JSON null and an empty string all map to null.
 */
internal fun JSONObject.nullableString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).ifEmpty { null }
}
