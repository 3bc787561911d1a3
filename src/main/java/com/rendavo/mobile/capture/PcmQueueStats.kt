/*
 * Immutable snapshot pairing bytes currently queued with a Long count of dropped bytes.
 */
package com.rendavo.mobile.capture

data class PcmQueueStats(
    val queuedBytes: Int,
    val droppedBytes: Long
)
