/*
 * Fixes the realtime client's buffer size, timeout budgets and backoff limits. It also classifies
 * server protocol errors as needing a fresh stream or as retryable.
 */
package com.rendavo.mobile.soniox

/**
 * Realtime buffer, timeout and retry policy.
 *
 * The PCM queue holds 35 seconds of 16-bit 48 kHz audio. Reconnects back off
 * exponentially from 500 ms up to 15 seconds.
 */
internal const val SONIOX_PCM_BUFFER_BUDGET_MS = 35_000L
internal const val SONIOX_PCM_BYTES_PER_SECOND = 48_000L * 2L
/**
 * This gives 96,000 × 35,000 / 1,000 = 3,360,000 bytes. The arithmetic is done in Long before
 * narrowing to Int.
 */
internal const val SONIOX_PCM_BUFFER_CAPACITY_BYTES =
    (SONIOX_PCM_BYTES_PER_SECOND * SONIOX_PCM_BUFFER_BUDGET_MS / 1_000L).toInt()
internal const val SONIOX_RECONNECT_BACKOFF_BUDGET_MS = 15_000L
internal const val SONIOX_CREDENTIAL_BUDGET_MS = 8_000L
internal const val SONIOX_CONNECTION_READY_BUDGET_MS = 10_000L
internal const val SONIOX_FINALIZATION_BUDGET_MS = 2_000L
internal const val RECONNECT_BASE_DELAY_MS = 500L
internal const val RECONNECT_MAX_DELAY_MS = SONIOX_RECONNECT_BACKOFF_BUDGET_MS
internal const val CONNECTION_READY_TIMEOUT_MS = SONIOX_CONNECTION_READY_BUDGET_MS
/**
 * Set below the 2,000 ms finalization budget.
 */
internal const val FINALIZATION_TIMEOUT_MS = 1_800L
/**
 * This gives 8,000 + 10,000 = 18,000 ms, covering credential fetch and connection readiness
 * together.
 */
internal const val INITIAL_READY_TIMEOUT_MS =
    SONIOX_CREDENTIAL_BUDGET_MS +
        SONIOX_CONNECTION_READY_BUDGET_MS

internal fun SonioxProtocolError.requiresFreshStream(): Boolean =
    type == "temp_api_key_session_expired" || type == "max_duration_reached"

/**
 * Covers 401, 408, 429 and any code of 500 or above. An error with a null code is retryable only
 * through its type.
 */
internal fun SonioxProtocolError.isRetryableStreamError(): Boolean = requiresFreshStream() ||
    code == 401 ||
    code == 408 ||
    code == 429 ||
    (code != null && code >= 500)
