@file:JvmName("SonioxMessageParserKt")

package com.rendavo.mobile.soniox

import org.json.JSONObject

/**
 * An absent key, a JSON null or an empty value all map to null.
 */
internal fun JSONObject.nullableString(name: String): String? =
    if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotEmpty() } else null

/**
 * A present but non-numeric value gives 0 from optLong, not null.
 */
internal fun JSONObject.nullableLong(name: String): Long? =
    if (has(name) && !isNull(name)) optLong(name) else null

internal fun JSONObject.nullableInt(name: String): Int? =
    if (has(name) && !isNull(name)) optInt(name) else null
