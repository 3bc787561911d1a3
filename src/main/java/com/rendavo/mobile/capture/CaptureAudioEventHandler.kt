/*
 * Turns capture intents and audio-controller events into runtime updates, command acknowledgements
 * and outbound events. handleProbe checks a probe command against the CaptureRuntime snapshot
 * before the controller starts probing, and rejects it with a cleanup request otherwise. handle
 * dispatches controller events, and several branches first check that the event's capture id is
 * still the active or streaming one, so events from a replaced capture are dropped. Ending paths
 * call transitionToEnded, then releaseCaptureResources, then requestServiceCleanup, in that order.
 */
package com.rendavo.mobile.capture

import android.content.Intent
import android.os.Build
import com.rendavo.mobile.CaptureMode

internal class CaptureAudioEventHandler(
  private val audioCapture: SystemAudioCaptureController,
  private val commandAcks: CaptureCommandAcks,
  private val emitEvent: (String, Map<String, Any?>) -> Unit,
  private val failCapture: (String, String) -> Unit,
  private val onProjectionRevoked: (String) -> Unit,
  private val releaseCaptureResources: () -> Unit,
  private val sendPcm: (ByteArray, Int) -> Unit,
  private val requestServiceCleanup: () -> Unit,
) {
  fun handleProbe(intent: Intent) {
    // Without a command id there is nothing to acknowledge, so the intent is ignored without a
    // reply.
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    val captureId = intent.getStringExtra(EXTRA_CAPTURE_ID)
    // A blank id, or one that differs from the runtime's current capture, means the probe targets
    // a capture that is no longer prepared.
    if (captureId.isNullOrBlank() || CaptureRuntime.snapshot().captureId != captureId) {
      commandAcks.reject(commandId, "stale-capture", "The prepared capture is no longer available.")
      requestServiceCleanup()
      return
    }
    val mode = CaptureMode.from(intent.getStringExtra(EXTRA_CAPTURE_MODE))
    // A mode that doesn't parse, or differs from the prepared one, is rejected rather than probed
    // with a different source.
    if (mode == null || CaptureRuntime.snapshot().mode != mode) {
      commandAcks.reject(
        commandId,
        "configuration-invalid",
        "The prepared audio source changed.",
      )
      requestServiceCleanup()
      return
    }
    // The result code falls back to 0 when the extra is missing.
    audioCapture.startProbe(
      commandId = commandId,
      captureId = captureId,
      mode = mode,
      resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0),
      // The typed getter only exists from API 33 on.
      resultData =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent::class.java)
        } else {
          @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>("resultData")
        },
    )
  }

  fun handle(event: SystemAudioCaptureEvent) {
    when (event) {
      is SystemAudioCaptureEvent.ProbeReady -> completeProbe(event)
      is SystemAudioCaptureEvent.ProbeUnsupported -> completeUnsupportedProbe(event)
      is SystemAudioCaptureEvent.Signal -> emitAudioSignal(event)
      is SystemAudioCaptureEvent.Pcm -> forwardPcm(event)
      is SystemAudioCaptureEvent.ReadFailure ->
        if (audioCapture.shouldHandleReadFailure(event.captureId)) {
          failCapture("audio_read_failed", "Audio capture stopped.")
        }
      is SystemAudioCaptureEvent.ProjectionRevoked -> onProjectionRevoked(event.captureId)
      is SystemAudioCaptureEvent.PreparedExpired -> handlePreparedCaptureExpired(event.captureId)
    }
  }

  private fun completeProbe(event: SystemAudioCaptureEvent.ProbeReady) {
    // A probe result for a capture that is no longer active is dropped without acknowledging its
    // command.
    if (audioCapture.activeCaptureId() != event.captureId) return
    val updated = CaptureRuntime.updateAudio(event.captureId, event.audioDetected)
    // The success acknowledgement carries the snapshot that updateAudio returns, so it already
    // reflects the detection result.
    commandAcks.complete(event.commandId, CaptureCommandOutcome.SUCCESS, snapshot = updated)
  }

  /**
   * Unlike a successful probe, this path checks no capture id: it ends the capture, releases
   * resources, acknowledges UNAVAILABLE with the terminal snapshot, then requests cleanup.
   */
  private fun completeUnsupportedProbe(event: SystemAudioCaptureEvent.ProbeUnsupported) {
    val terminal =
      transitionToEnded(event.captureId, "no_audio_unsupported", event.code, event.message)
    releaseCaptureResources()
    commandAcks.complete(
      event.commandId,
      CaptureCommandOutcome.UNAVAILABLE,
      reason = event.code,
      message = event.message,
      snapshot = terminal,
    )
    requestServiceCleanup()
  }

  private fun emitAudioSignal(event: SystemAudioCaptureEvent.Signal) {
    // Signals are emitted only while the runtime is RUNNING and the controller is streaming this
    // capture.
    if (
      CaptureRuntime.snapshot().phase != CapturePhase.RUNNING ||
        !audioCapture.isStreamingCapture(event.captureId)
    )
      return
    when (val signal = event.value) {
      is CaptureAudioSignal.Detected -> {
        CaptureRuntime.updateAudio(event.captureId, true)
        // The snapshot is read after updateAudio, so the queue figures sent with the event come
        // from the latest state.
        val snapshot = CaptureRuntime.snapshot()
        emitEvent(
          "audioDetected",
          mapOf(
            "level" to signal.level,
            "queuedAudioMs" to snapshot.queuedAudioMs,
            "droppedAudioMs" to snapshot.droppedAudioMs,
          ),
        )
      }
      CaptureAudioSignal.Silent -> emitEvent("noAudioDetected", emptyMap<String, Any?>())
    }
  }

  private fun forwardPcm(event: SystemAudioCaptureEvent.Pcm) {
    // PCM from a capture that is not streaming is discarded.
    if (audioCapture.isStreamingCapture(event.captureId)) {
      sendPcm(event.bytes, event.byteCount)
    }
  }

  private fun handlePreparedCaptureExpired(captureId: String) {
    // Expiry acts only when both the controller and the runtime agree on the capture id and the
    // capture is still PREPARED; once a capture has started, expiry is ignored.
    if (captureId != audioCapture.activeCaptureId()) {
      return
    }
    val snapshot = CaptureRuntime.snapshot()
    if (
      snapshot.captureId != captureId ||
        snapshot.phase != CapturePhase.PREPARED
    ) {
      return
    }
    transitionToEnded(
      captureId,
      "preflight_expired",
      "permission-expired",
      "Start the session again.",
    )
    releaseCaptureResources()
    requestServiceCleanup()
  }
}
