/*
 * Holds a nullable session id, API base URL and auth token together.
 */
package com.rendavo.mobile.capture

internal data class BillingSessionCredentials(
    val sessionId: String?,
    val apiBaseUrl: String?,
    val authToken: String?,
)
