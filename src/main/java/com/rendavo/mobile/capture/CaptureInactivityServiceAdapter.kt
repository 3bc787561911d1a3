/*
 * Connects an inactivity coordinator to the capture service's audio, notification, overlay,
 * billing and reconnect pieces. The public methods forward directly to the coordinator. The
 * private methods are passed to it as pause, billing and resume callbacks. Each callback checks
 * its capture id against the audio controller's current capture, so work scheduled for a replaced
 * capture does nothing.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.overlay.CaptureOverlayController
import java.util.concurrent.ScheduledExecutorService

internal class CaptureInactivityServiceAdapter(
    executor: ScheduledExecutorService,
    private val audioCapture: SystemAudioCaptureController,
    private val foregroundNotifier: CaptureForegroundNotifier,
    private val overlay: CaptureOverlayController,
    private val resources: CaptureServiceResources,
    private val billingClient: BillingSessionClient,
    private val credentials: () -> BillingSessionCredentials,
    private val emitEvent: (String) -> Unit,
    private val finishAudioSync: ((MobileArchiveResult) -> Unit) -> Unit,
    private val beginAudioSync: () -> Unit,
    private val beginReconnect: (String) -> Unit,
    private val terminate: () -> Unit
) {
    /**
     * The captureId and phase lambdas are read on every call, so the coordinator always sees the
     * current capture and phase; failures go to terminate.
     */
    private val coordinator = CaptureInactivityCoordinator(
        executor = executor,
        captureId = audioCapture::activeCaptureId,
        phase = { CaptureRuntime.snapshot().phase },
        beginPause = ::beginPause,
        pauseBilling = ::pauseBilling,
        onPaused = ::onPaused,
        resumeBilling = ::resumeBilling,
        beginResume = ::beginResume,
        onFailure = terminate
    )

    fun startSession() = coordinator.startSession()
    fun markTranscriptActivity() = coordinator.markTranscriptActivity()
    fun onConnected() = coordinator.onConnected()
    fun manualPause() = coordinator.manualPause()
    fun wasAutomaticallyPaused() = coordinator.wasAutomaticallyPaused()
    fun manualResumeStarted() = coordinator.manualResumeStarted()

    fun handleAudioSignal(event: SystemAudioCaptureEvent) =
        coordinator.handleAudioSignal(event)

    fun handleResumeTimeout() = coordinator.handleResumeTimeout()
    fun stop() = coordinator.stop()

    private fun beginPause(
        captureId: String,
        onRetired: () -> Unit
    ) {
        // A stale timer must not pause a newer capture, so the pause is skipped when the id no
        // longer matches.
        if (captureId != audioCapture.activeCaptureId()) {
            return
        }
        audioCapture.pauseForAutomaticInactivity()
        foregroundNotifier.showPaused()
        resources.cancelResumeTimeout()
        overlay.hide()
        billingClient.stopHeartbeatLoop()
        // onRetired sits inside both completion callbacks, so it fires only after
        // retireSonioxGracefully and then finishAudioSync call back.
        resources.retireSonioxGracefully {
            finishAudioSync {
                onRetired()
            }
        }
    }

    private fun pauseBilling(
        captureId: String,
        onComplete: (BillingStateMutationResult) -> Unit
    ) {
        // Credentials are read on every call. The id check and onComplete run inside
        // resources.post, not directly in the billing callback.
        val creds = credentials()
        billingClient.pauseAsync(
            creds.sessionId,
            creds.apiBaseUrl,
            creds.authToken
        ) { result ->
            resources.post {
                // Ignore results that arrive after the capture has changed.
                if (captureId == audioCapture.activeCaptureId()) {
                    onComplete(result)
                }
            }
        }
    }

    private fun onPaused(captureId: String) {
        // Only a RUNNING capture becomes PAUSED, so in any other phase no sessionAutoPaused event
        // is emitted.
        if (CaptureRuntime.snapshot().phase != CapturePhase.RUNNING) {
            return
        }
        CaptureRuntime.transition(captureId, CapturePhase.PAUSED)
        emitEvent("sessionAutoPaused")
    }

    private fun resumeBilling(
        captureId: String,
        onComplete: (BillingStateMutationResult) -> Unit
    ) {
        val creds = credentials()
        // Works like pauseBilling, with fresh credentials and stale results dropped.
        billingClient.resumeAsync(
            creds.sessionId,
            creds.apiBaseUrl,
            creds.authToken
        ) { result ->
            resources.post {
                // Ignore results that arrive after the capture has changed.
                if (captureId == audioCapture.activeCaptureId()) {
                    onComplete(result)
                }
            }
        }
    }

    private fun beginResume(captureId: String): Boolean {
        // Returns false without side effects when the capture changed or has no recent frames.
        // Otherwise it starts streaming, audio sync and reconnect, then returns true.
        if (captureId != audioCapture.activeCaptureId() ||
            !audioCapture.hasRecentFrames()
        ) {
            return false
        }
        // The notification returns to capturing only when a capture mode is known.
        audioCapture.activeCaptureMode()?.let(foregroundNotifier::showCapturing)
        audioCapture.setStreaming(true)
        beginAudioSync()
        beginReconnect(captureId)
        return true
    }
}
