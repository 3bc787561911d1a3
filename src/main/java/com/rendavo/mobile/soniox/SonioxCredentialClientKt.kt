@file:JvmName("SonioxCredentialClientKt")

package com.rendavo.mobile.soniox

import org.json.JSONObject

/**
 * Malformed or non-object text yields null instead of throwing.
 */
internal fun String.toJsonObjectOrNull(): JSONObject? =
    try {
        JSONObject(this)
    } catch (_: Exception) {
        null
    }
