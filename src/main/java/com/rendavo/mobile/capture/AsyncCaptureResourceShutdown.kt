/*
 * Runs one shutdown operation on a dedicated daemon thread. The compare-and-set lets only the
 * first submit through and ignores later calls. The executor shuts down after the operation
 * finishes, even if it throws, or at once if it rejects the task.
 */
package com.rendavo.mobile.capture

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class AsyncCaptureResourceShutdown(
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { task ->
    Thread(task, "rendavo-capture-shutdown").apply { isDaemon = true }
  },
) : CaptureResourceShutdown {
  private val submitted = AtomicBoolean(false)

  override fun submit(operation: () -> Unit) {
    if (!submitted.compareAndSet(false, true)) {
      return
    }
    try {
      executor.execute {
        try {
          operation()
        } finally {
          executor.shutdown()
        }
      }
    } catch (_: RejectedExecutionException) {
      executor.shutdown()
    }
  }
}
