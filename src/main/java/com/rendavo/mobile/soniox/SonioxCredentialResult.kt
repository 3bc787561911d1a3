/*
 * Credential fetch outcome: an API key with optional expiry text, or a coded failure with a retry
 * flag.
 */
package com.rendavo.mobile.soniox

internal sealed interface SonioxCredentialResult {
    data class Success(
        val apiKey: String,
        val expiresAt: String?,
    ) : SonioxCredentialResult

    data class Failure(
        val code: String,
        val message: String,
        val retryable: Boolean,
    ) : SonioxCredentialResult
}
