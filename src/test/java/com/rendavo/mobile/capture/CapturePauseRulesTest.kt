/*
 * Drives CaptureInactivityCoordinator with a one-thread scheduled executor and a hand-moved clock.
 * Its callbacks either append to log or stash completion handlers in retired and billing, so the
 * test decides when pause retirement and billing calls finish. Timer delays are read straight from
 * the executor queue, and removeOnCancelPolicy drops cancelled timers so the queue holds only the
 * live one.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.CaptureMode
import com.rendavo.mobile.capture.BillingStateMutationResult.SHOULD_STOP
import com.rendavo.mobile.capture.BillingStateMutationResult.SUCCESS
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CapturePauseRulesTest {
    private val executor = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    /**
     * The fake clock starts at 100,000 ms, and the tests advance it by hand.
     */
    private var now = 100_000L
    private var phase = CapturePhase.RUNNING
    private val log = mutableListOf<String>()
    private var retired: (() -> Unit)? = null
    private var billing: ((BillingStateMutationResult) -> Unit)? = null
    private val coordinator = CaptureInactivityCoordinator(
        executor = executor,
        captureId = { "capture-1" },
        phase = { phase },
        beginPause = { _, done -> retired = done },
        pauseBilling = { _, done -> billing = done },
        onPaused = { log += "paused"; phase = CapturePhase.PAUSED },
        resumeBilling = { _, done -> billing = done },
        beginResume = { log += "resume"; true },
        onFailure = { log += "failure" },
        clock = { now },
    )

    @After
    fun tearDown() {
        executor.shutdownNow()
    }

    /**
     * Assumes exactly one task is scheduled; single() throws otherwise.
     */
    private fun dueInMs() = (executor.queue.single() as ScheduledFuture<*>).getDelay(TimeUnit.MILLISECONDS).toDouble()

    /**
     * Runs one full pause: the inactivity check, then billing completing with the given result,
     * then retirement completing.
     */
    private fun pause(result: BillingStateMutationResult) {
        coordinator.checkForInactivity()
        billing!!(result)
        retired!!()
    }

    private fun audio(signal: CaptureAudioSignal) =
        coordinator.handleAudioSignal(SystemAudioCaptureEvent.Signal("capture-1", signal))

    @Test
    fun inactivityTimerCountsFromTheLastFinalizedSpeech() {
        coordinator.startSession()
        now += 60_000
        coordinator.onConnected()
        // The timer counts from session start: 900,000 ms minus the 60,000 ms already passed
        // leaves 840,000.
        assertEquals(840_000.0, dueInMs(), 1_000.0)
        now += 100_000
        coordinator.markTranscriptActivity()
        // Transcript activity 100 s later restarts the full 900,000 ms.
        assertEquals(900_000.0, dueInMs(), 1_000.0)
    }

    @Test
    fun pauseNeedsRetireAndBillingAndOnlyDetectedAudioResumes() {
        coordinator.startSession()
        coordinator.checkForInactivity()
        // A billing success alone logs nothing; the pause finishes only once retirement completes
        // as well.
        billing!!(SUCCESS)
        assertEquals(emptyList<String>(), log)
        retired!!()
        assertEquals(listOf("paused"), log)
        // Silence returns false and starts nothing. Detected audio returns true and triggers
        // resume billing, whose success logs resume.
        assertFalse(audio(CaptureAudioSignal.Silent))
        assertTrue(audio(CaptureAudioSignal.Detected(0.5)))
        billing!!(SUCCESS)
        assertEquals(listOf("paused", "resume"), log)
        assertTrue(coordinator.onConnected())
        // Only the first connection after a resume returns true.
        assertFalse(coordinator.onConnected())
    }

    @Test
    fun refusedBillingPauseOrResumeFails() {
        coordinator.startSession()
        // A refused pause billing reports failure without pausing.
        pause(SHOULD_STOP)
        assertEquals(listOf("failure"), log)
        pause(SUCCESS)
        audio(CaptureAudioSignal.Detected(0.5))
        // A refused resume billing after a successful pause also reports failure.
        billing!!(SHOULD_STOP)
        assertEquals(listOf("failure", "paused", "failure"), log)
    }

    @Test
    fun pausePlanKeepsOnlySystemAudioRunning() {
        // Each capture mode maps to a three-flag plan, and only SYSTEM sets the first flag.
        assertEquals(CapturePausePlan(true, false, false), capturePausePlan(CaptureMode.SYSTEM))
        assertEquals(CapturePausePlan(false, false, true), capturePausePlan(CaptureMode.MIC))
        assertEquals(CapturePausePlan(false, true, true), capturePausePlan(CaptureMode.BOTH))
    }
}
