/*
 * Asynchronous credential lookup; a returned Call lets callers cancel the fetch.
 */
package com.rendavo.mobile.soniox

import okhttp3.Call

internal interface SonioxCredentialProvider {
    fun fetch(
        apiBaseUrl: String,
        authToken: String,
        sessionId: String,
        callback: (SonioxCredentialResult) -> Unit,
    ): Call?
}
