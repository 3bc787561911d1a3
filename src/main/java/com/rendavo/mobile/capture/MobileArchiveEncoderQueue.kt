/*
 * Runs encoder work one task at a time on a single named daemon thread with a bounded queue. When
 * the queue is full, audio work is rejected and onOverflow runs. Priority work instead evicts the
 * oldest queued tasks until it fits.
 */
package com.rendavo.mobile.capture

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class MobileArchiveEncoderQueue(
    capacity: Int,
    threadName: String,
    private val onOverflow: () -> Unit,
) {
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue<Runnable>(capacity),
        ThreadFactory { Thread(it, threadName).apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )

    val isShutdown: Boolean
        get() = executor.isShutdown

    /**
     * AbortPolicy also rejects after shutdown, so this path calls onOverflow and returns false in
     * that case too.
     */
    fun executeAudio(operation: () -> Unit): Boolean =
        try {
            executor.execute(operation)
            true
        } catch (_: RejectedExecutionException) {
            onOverflow()
            false
        }

    fun executePriority(operation: () -> Unit): Boolean {
        if (executor.isShutdown) return false
        val runnable = Runnable(operation)
        // Drops the oldest queued work until the operation fits.
        while (!executor.queue.offer(runnable)) {
            executor.queue.poll()
        }
        // Needed because work placed directly on the queue does not start a worker thread by
        // itself.
        executor.prestartCoreThread()
        return true
    }

    fun clear() {
        executor.queue.clear()
    }

    fun shutdown() {
        executor.shutdown()
    }
}
