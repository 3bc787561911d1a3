/*
 * Keeps at most one prepared projection and the time it was saved, read from the injected clock.
 * current() returns it even after it has expired, so callers must check isExpired() themselves.
 */
package com.rendavo.mobile

internal class PreparedProjectionStore<T>(
    private val maxAgeMs: Long,
    private val elapsedRealtime: () -> Long
) {
    private var projection: PreparedProjection<T>? = null
    private var preparedAtElapsedMs: Long = 0L

    fun save(resultCode: Int, data: T) {
        projection = PreparedProjection(resultCode, data)
        preparedAtElapsedMs = elapsedRealtime()
    }

    fun current(): PreparedProjection<T>? = projection

    fun isExpired(): Boolean {
        val now = elapsedRealtime()
        // A zero timestamp counts as unsaved; with maxAgeMs 1000, saved at 5000, it expires from
        // 6001.
        return preparedAtElapsedMs == 0L || now - preparedAtElapsedMs > maxAgeMs
    }

    fun clear() {
        projection = null
        preparedAtElapsedMs = 0L
    }
}
