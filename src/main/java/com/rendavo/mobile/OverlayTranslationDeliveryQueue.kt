/*
 * Tracks overlay translation deliveries by request id and hands each one out again on a fixed
 * retry interval until it is acknowledged, cancelled with its session, cleared or timed out.
 * enqueue schedules an entry, takeDue polls and reschedules, and acknowledge, cancelSession and
 * clear remove entries; every public method synchronizes on the queue, so threads share one map.
 */
package com.rendavo.mobile

internal class OverlayTranslationDeliveryQueue(
    private val retryIntervalMs: Long = 500L,
    private val deliveryTimeoutMs: Long = 20_000L
) {
    private val pending = linkedMapOf<String, OverlayTranslationDelivery>()

    @Synchronized
    fun enqueue(
        captureId: String,
        sessionId: String,
        requestId: String,
        segmentId: String,
        nowMs: Long
    ): Boolean {
        // Rejects blank ids and a repeated request id, so a live entry's schedule is never reset.
        if (captureId.isBlank() || sessionId.isBlank() || requestId.isBlank() ||
            segmentId.isBlank() || requestId in pending
        ) return false

        // Due at once: with the defaults, enqueueing at 1000 makes it due now and expired from
        // 21000.
        pending[requestId] = OverlayTranslationDelivery(
            captureId = captureId,
            sessionId = sessionId,
            requestId = requestId,
            segmentId = segmentId,
            expiresAtMs = nowMs + deliveryTimeoutMs,
            nextAttemptAtMs = nowMs
        )
        return true
    }

    @Synchronized
    fun takeDue(nowMs: Long): List<OverlayTranslationDelivery> {
        val due = mutableListOf<OverlayTranslationDelivery>()
        val iterator = pending.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val delivery = entry.value
            // Expiry is checked first, so an entry at its deadline is dropped without a last
            // delivery.
            if (nowMs >= delivery.expiresAtMs) {
                iterator.remove()
                continue
            }
            if (nowMs >= delivery.nextAttemptAtMs) {
                due += delivery
                // Taken at 1000 with a 500 ms interval, it is due again at 1500 unless
                // acknowledged.
                entry.setValue(delivery.copy(nextAttemptAtMs = nowMs + retryIntervalMs))
            }
        }
        return due
    }

    @Synchronized
    fun acknowledge(sessionId: String, requestId: String): Boolean {
        val delivery = pending[requestId] ?: return false
        // The same request id from another session leaves the entry queued.
        if (delivery.sessionId != sessionId) return false
        pending.remove(requestId)
        return true
    }

    @Synchronized
    fun cancelSession(sessionId: String) {
        pending.entries.removeAll { it.value.sessionId == sessionId }
    }

    @Synchronized
    fun clear() {
        pending.clear()
    }

    @Synchronized
    fun hasPending(): Boolean = pending.isNotEmpty()
}
