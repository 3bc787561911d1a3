/*
 * Holds the timeout and reconnect-backoff durations in milliseconds. Construction throws
 * IllegalArgumentException unless every timeout is positive, the base delay is non-negative and
 * the maximum delay is at least the base delay.
 */
package com.rendavo.mobile.soniox

internal data class SonioxRealtimeTiming(
    val initialReadyTimeoutMs: Long = INITIAL_READY_TIMEOUT_MS,
    val connectionReadyTimeoutMs: Long = CONNECTION_READY_TIMEOUT_MS,
    val finalizationTimeoutMs: Long = FINALIZATION_TIMEOUT_MS,
    val reconnectBaseDelayMs: Long = RECONNECT_BASE_DELAY_MS,
    val reconnectMaxDelayMs: Long = RECONNECT_MAX_DELAY_MS,
) {
    init {
        require(initialReadyTimeoutMs > 0)
        require(connectionReadyTimeoutMs > 0)
        require(finalizationTimeoutMs > 0)
        require(reconnectBaseDelayMs >= 0)
        require(reconnectMaxDelayMs >= reconnectBaseDelayMs)
    }
}
