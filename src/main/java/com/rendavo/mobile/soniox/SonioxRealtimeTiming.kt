package com.rendavo.mobile.soniox

internal data class SonioxRealtimeTiming(
    val initialReadyTimeoutMs: Long = 18_000,
    val connectionReadyTimeoutMs: Long = 10_000,
    val finalizationTimeoutMs: Long = 1_800,
    val reconnectBaseDelayMs: Long = 500,
    val reconnectMaxDelayMs: Long = 15_000,
) {
    init {
        require(initialReadyTimeoutMs > 0)
        require(connectionReadyTimeoutMs > 0)
        require(finalizationTimeoutMs > 0)
        require(reconnectBaseDelayMs >= 0)
        // A zero base delay is allowed; the cap may not fall below it.
        require(reconnectMaxDelayMs >= reconnectBaseDelayMs)
    }
}
