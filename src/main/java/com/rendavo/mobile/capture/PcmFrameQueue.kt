/*
 * Keeps a bounded FIFO of PCM frames that drops the oldest frames to make room, tracking queued
 * bytes and cumulative dropped bytes. Producers offer copies at the tail, a consumer polls from
 * the head, and offerFirst puts a frame back at the head. The public methods lock on the queue
 * itself.
 */
package com.rendavo.mobile.capture

internal class PcmFrameQueue(private val capacityBytes: Int) {
    private val frames = ArrayDeque<ByteArray>()
    private var queuedBytes = 0
    private var droppedBytes = 0L

    init {
        require(capacityBytes > 0) { "PCM queue capacity must be positive." }
    }

    @Synchronized
    fun offer(frame: ByteArray, availableBytes: Int = capacityBytes): PcmQueueStats {
        if (frame.isEmpty()) {
            return stats()
        }
        // availableBytes can lower the budget below capacity. For example, with 600 bytes queued
        // and a budget of 400, a 300-byte frame first drops old frames until at most 100 bytes
        // remain. A 500-byte frame empties the queue to the budget and is itself counted as
        // dropped.
        val usableBytes = availableBytes.coerceIn(0, capacityBytes)
        if (frame.size > usableBytes) {
            trimTo(usableBytes)
            droppedBytes += frame.size
            return stats()
        }
        trimTo(usableBytes - frame.size)
        frames.addLast(frame.copyOf())
        queuedBytes += frame.size
        return stats()
    }

    fun poll(): ByteArray? {
        synchronized(this) {
            val frame = frames.removeFirstOrNull() ?: return null
            queuedBytes -= frame.size
            return frame
        }
    }

    @Synchronized
    fun offerFirst(frame: ByteArray): PcmQueueStats {
        // Trimming happens before the size check, so a frame larger than capacity leaves the queue
        // empty and is counted as dropped.
        trimTo(capacityBytes - frame.size)
        if (frame.size > capacityBytes) {
            droppedBytes += frame.size
            return stats()
        }
        frames.addFirst(frame)
        queuedBytes += frame.size
        return stats()
    }

    @Synchronized
    fun clear(): PcmQueueStats {
        // Cleared bytes are not added to droppedBytes.
        frames.clear()
        queuedBytes = 0
        return stats()
    }

    @Synchronized
    fun stats(): PcmQueueStats = PcmQueueStats(queuedBytes, droppedBytes)

    // Drops the oldest frames until at most targetBytes remain queued.
    private fun trimTo(targetBytes: Int) {
        val clampedTarget = targetBytes.coerceAtLeast(0)
        while (queuedBytes > clampedTarget && frames.isNotEmpty()) {
            val dropped = frames.removeFirst()
            queuedBytes -= dropped.size
            droppedBytes += dropped.size
        }
    }
}
