/*
 * Pauses a running capture automatically after a stretch with no transcript activity, and resumes
 * it when detected audio arrives while paused. Transcript activity and connections re-arm a single
 * timeout on the executor. When the timeout fires, checkForInactivity moves from RUNNING to
 * PAUSING and waits for both the capture-retired callback and a successful billing pause before it
 * reaches PAUSED and calls onPaused. A Detected audio signal while PAUSED moves to RESUMING and
 * resumes billing, and onConnected or handleResumeTimeout bring the state back to RUNNING.
 * Callbacks are ignored once the capture id or state has moved on, and any failure resets to
 * RUNNING and calls onFailure.
 */
package com.rendavo.mobile.capture

import android.os.SystemClock
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * 15 minutes × 60 seconds × 1,000 ms gives 900,000 ms.
 */
internal const val AUTOMATIC_PAUSE_TIMEOUT_MS = 15L * 60L * 1_000L

/**
 * Converts the timeout to whole minutes, so 900,000 ms yields 15.
 */
internal fun automaticPauseDelayMinutes() =
  TimeUnit.MILLISECONDS.toMinutes(AUTOMATIC_PAUSE_TIMEOUT_MS)

internal class CaptureInactivityCoordinator(
  private val executor: ScheduledExecutorService,
  private val captureId: () -> String?,
  private val phase: () -> CapturePhase,
  private val beginPause: (String, () -> Unit) -> Unit,
  private val pauseBilling: (String, (BillingStateMutationResult) -> Unit) -> Unit,
  private val onPaused: (String) -> Unit,
  private val resumeBilling: (String, (BillingStateMutationResult) -> Unit) -> Unit,
  private val beginResume: (String) -> Boolean,
  private val onFailure: () -> Unit,
  private val clock: () -> Long = SystemClock::elapsedRealtime,
  private val timeoutMs: Long = AUTOMATIC_PAUSE_TIMEOUT_MS,
) {
  // Only RUNNING lets a timeout be armed or trigger a pause. PAUSING, PAUSED and RESUMING mark the
  // stages of an automatic pause and its resume.
  private var state = AutomaticPauseState.RUNNING
  // Zero means no activity is recorded, and schedule then arms nothing.
  private var lastActivityAtMs = 0L
  private var timeout: ScheduledFuture<*>? = null
  // Tracks the two conditions a pause waits for. It is tied to one capture id, so late callbacks
  // for another capture are dropped.
  private var pendingPause: PendingAutomaticPause? = null

  fun startSession() {
    state = AutomaticPauseState.RUNNING
    pendingPause = null
    lastActivityAtMs = clock()
  }

  fun markTranscriptActivity() {
    lastActivityAtMs = clock()
    schedule()
  }

  // Returns true when this connection ends an automatic resume. In either case the inactivity
  // timer restarts.
  fun onConnected(): Boolean {
    val wasResuming = state == AutomaticPauseState.RESUMING
    state = AutomaticPauseState.RUNNING
    pendingPause = null
    schedule()
    return wasResuming
  }

  fun manualPause() {
    state = AutomaticPauseState.RUNNING
    pendingPause = null
    cancel()
  }

  fun wasAutomaticallyPaused(): Boolean = state == AutomaticPauseState.PAUSED

  fun manualResumeStarted() {
    state = AutomaticPauseState.RUNNING
    pendingPause = null
    lastActivityAtMs = clock()
  }

  // Returns true only when it starts a resume. That requires a Signal with a non-null Detected
  // value while both this coordinator and the capture phase are PAUSED.
  fun handleAudioSignal(event: SystemAudioCaptureEvent): Boolean {
    val signalEvent = event as? SystemAudioCaptureEvent.Signal ?: return false
    val signal = signalEvent.value ?: return false
    if (!shouldResume(signal)) return false
    state = AutomaticPauseState.RESUMING
    lastActivityAtMs = clock()
    resumeBilling(signalEvent.captureId) { result ->
      completeBillingResume(signalEvent.captureId, result)
    }
    return true
  }

  // Returns false unless a resume is in flight. Otherwise it abandons the resume and returns to
  // RUNNING without re-arming the timer.
  fun handleResumeTimeout(): Boolean {
    if (state != AutomaticPauseState.RESUMING) return false
    state = AutomaticPauseState.RUNNING
    cancel()
    return true
  }

  fun stop() {
    state = AutomaticPauseState.RUNNING
    pendingPause = null
    lastActivityAtMs = 0L
    cancel()
  }

  internal fun checkForInactivity() {
    // The future that invoked this has already fired, so it is cleared before any early return.
    timeout = null
    val targetCaptureId = captureId() ?: return
    // Skips the pause if a pause or resume is already underway or the capture is not running. No
    // new timer is armed in that case.
    if (state != AutomaticPauseState.RUNNING || phase() != CapturePhase.RUNNING) return
    state = AutomaticPauseState.PAUSING
    pendingPause = PendingAutomaticPause(targetCaptureId)
    // Retiring the capture and pausing billing start together. Either may finish first, and
    // completePauseIfReady waits for both.
    beginPause(targetCaptureId) { markCaptureRetired(targetCaptureId) }
    pauseBilling(targetCaptureId) { result ->
      completeBillingPause(targetCaptureId, result)
    }
  }

  private fun markCaptureRetired(captureId: String) {
    val pendingPause = currentPendingPause(captureId) ?: return
    pendingPause.captureRetired = true
    completePauseIfReady(pendingPause)
  }

  private fun completeBillingPause(captureId: String, result: BillingStateMutationResult) {
    // Drops results that arrive after the capture changed or the pause was abandoned, for example
    // by manualPause or stop.
    if (!isCurrent(captureId, AutomaticPauseState.PAUSING)) return
    if (result != BillingStateMutationResult.SUCCESS) {
      fail()
      return
    }
    val pendingPause = currentPendingPause(captureId) ?: return
    pendingPause.billingPaused = true
    completePauseIfReady(pendingPause)
  }

  // The pause completes only once the capture is retired and billing is paused.
  private fun completePauseIfReady(pendingPause: PendingAutomaticPause) {
    if (!pendingPause.captureRetired || !pendingPause.billingPaused) return
    if (!isCurrent(pendingPause.captureId, AutomaticPauseState.PAUSING)) return
    this.pendingPause = null
    state = AutomaticPauseState.PAUSED
    onPaused(pendingPause.captureId)
  }

  private fun currentPendingPause(captureId: String): PendingAutomaticPause? =
    pendingPause?.takeIf { it.captureId == captureId }

  private fun completeBillingResume(captureId: String, result: BillingStateMutationResult) {
    if (!isCurrent(captureId, AutomaticPauseState.RESUMING)) return
    // The resume counts only if billing resumed and beginResume accepts it. The state stays
    // RESUMING until onConnected or handleResumeTimeout.
    if (result == BillingStateMutationResult.SUCCESS && beginResume(captureId)) return
    fail()
  }

  private fun shouldResume(signal: CaptureAudioSignal): Boolean =
    state == AutomaticPauseState.PAUSED &&
      phase() == CapturePhase.PAUSED &&
      signal is CaptureAudioSignal.Detected

  // Compares against the live capture id from the supplier, so a callback for a replaced capture
  // fails even when the state matches.
  private fun isCurrent(captureId: String, expectedState: AutomaticPauseState): Boolean =
    this.captureId() == captureId && state == expectedState

  private fun fail() {
    state = AutomaticPauseState.RUNNING
    pendingPause = null
    cancel()
    onFailure()
  }

  private fun schedule() {
    cancel()
    if (state != AutomaticPauseState.RUNNING || lastActivityAtMs <= 0L) return
    // Subtracts time already spent idle. With the 15-minute default, activity 10 minutes ago arms
    // a 5-minute delay, and an overdue delay clamps to 0 and fires at once.
    val elapsedMs = (clock() - lastActivityAtMs).coerceAtLeast(0L)
    val delayMs = (timeoutMs - elapsedMs).coerceAtLeast(0L)
    timeout = executor.schedule({ checkForInactivity() }, delayMs, TimeUnit.MILLISECONDS)
  }

  private fun cancel() {
    // Passing false lets an inactivity check that is already running finish instead of
    // interrupting it.
    timeout?.cancel(false)
    timeout = null
  }
}
