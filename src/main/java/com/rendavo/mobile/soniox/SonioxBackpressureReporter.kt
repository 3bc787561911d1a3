package com.rendavo.mobile.soniox

import com.rendavo.mobile.capture.PcmAudio
import com.rendavo.mobile.capture.PcmQueueStats
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Coalesces PCM queue backpressure reports on the control executor.
 *
 * Reports are immediate when due and trailing-edge only while events are flowing. A callback at
 * t=250 ms for 80 ms queued/120 ms dropped followed by t=500 ms for 90 ms/130 ms remains two
 * emissions; the same value whose timer expires at t=500 ms never causes a third emission.
 */
internal class SonioxBackpressureReporter(
    private val control: ScheduledThreadPoolExecutor,
    private val callbacks: SonioxRealtimeCallbacks,
    private val isActive: () -> Boolean,
) {
    private var lastReported: PcmQueueStats? = null
    private var pending: PcmQueueStats? = null
    private var lastReportNanos: Long? = null
    private var future: ScheduledFuture<*>? = null

    fun record(stats: PcmQueueStats) {
        // A repeat of the last reported value is dropped only when nothing is pending. If a newer
        // value is waiting, the repeat overwrites it, so the timer emits the current state rather
        // than stale data.
        if (stats == lastReported && pending == null) return
        pending = stats
        val previous = lastReportNanos
        if (previous == null) {
            emitPending()
            return
        }
        // Example: last report at t=100 ms and now t=200 ms gives 250 − 100 = 150 ms left before
        // the next report is allowed.
        val delay = REPORT_INTERVAL_NANOS - (System.nanoTime() - previous)
        if (delay <= 0) {
            future?.cancel(false)
            future = null
            emitPending()
            return
        }
        // Only one timer runs at a time. Records inside the window just replace pending, so the
        // timer emits the newest value only.
        if (future == null) {
            future =
                control.schedule(this::runScheduledReport, delay, TimeUnit.NANOSECONDS)
        }
    }

    fun cancel() {
        future?.cancel(false)
        future = null
        pending = null
    }

    private fun runScheduledReport() {
        future = null
        emitPending()
    }

    private fun emitPending() {
        // Once inactive, queued stats are discarded rather than reported later.
        if (!isActive()) {
            pending = null
            return
        }
        val stats = pending ?: return
        pending = null
        // When the timer fires with a value that was already reported, nothing is emitted and no
        // third report is sent.
        if (stats == lastReported) return
        lastReported = stats
        lastReportNanos = System.nanoTime()
        callbacks.onBackpressure(
            PcmAudio.bytesToDurationMs(stats.queuedBytes.toLong()),
            PcmAudio.bytesToDurationMs(stats.droppedBytes),
        )
    }

    private companion object {
        private const val REPORT_INTERVAL_NANOS = 250_000_000L
    }
}
