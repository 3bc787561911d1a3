/*
 * Runs one system-audio capture session from a prepared preflight through streaming to a
 * speech-to-text connection, pause and resume, and stop or failure. Intents arrive in
 * onStartCommand and commandLifecycle routes them to the handle methods, which reply through
 * commandAcks. Audio events, Soniox events and overlay requests come back through resources.post
 * or the lifecycle gate. Every step reads the shared CaptureRuntime phase before it transitions.
 * Stop and failure both release capture resources, close the archive segment as final and run the
 * finalizer, while serviceOwnership holds back stopSelf until archive cleanup and a cleanup
 * request have both reached it.
 */
package com.rendavo.mobile.capture

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.rendavo.mobile.InterpreterActivityVisibility
import com.rendavo.mobile.overlay.CaptureOverlayController
import com.rendavo.mobile.soniox.SonioxTranscriptAssembler

class CaptureService : Service() {
  /**
   * Shared by most collaborators below: it supplies post, the lifecycle executor, the
   * session-limit and resume timers, and the Soniox connection with its generation counter.
   */
  private val resources = CaptureServiceResources()
  /**
   * Closed in onDestroy; Soniox events are handled only through runIfOpen, so callbacks that
   * arrive after destruction are dropped.
   */
  private val lifecycleGate = CaptureServiceLifecycleGate()
  /**
   * Tracks start ids and archive ownership tokens; performServiceCleanup receives the start id
   * that serviceOwnership hands back.
   */
  private val serviceOwnership = CaptureServiceOwnership()
  private val commandAcks = CaptureCommandAcks()
  /**
   * Most collaborators are lazy because they refer to each other, for example audioCapture's
   * callback uses inactivity and audioEventHandler, which themselves take audioCapture; lazy
   * resolves the cycle at first use.
   */
  private val billingCleanupJournal by lazy { BillingCleanupJournal(this) }
  private val foregroundNotifier by lazy { CaptureForegroundNotifier(this) }
  private val overlay by lazy {
    // Translation requests from the overlay are posted through resources rather than run on the
    // caller's thread.
    CaptureOverlayController(this) { source ->
      resources.post {
        overlayTranslation.requestTranslation(source)
      }
    }
  }
  private val audioCapture: SystemAudioCaptureController by lazy {
    SystemAudioCaptureController(this, resources.lifecycleExecutor) { event ->
      resources.post {
        // The inactivity adapter sees each audio signal first; audioEventHandler gets the event
        // only when handleAudioSignal returns false.
        if (!inactivity.handleAudioSignal(event)) {
          audioEventHandler.handle(event)
        }
      }
    }
  }
  private val audioEventHandler by lazy {
    CaptureAudioEventHandler(
      audioCapture = audioCapture,
      commandAcks = commandAcks,
      emitEvent = ::emitEvent,
      failCapture = ::failCapture,
      onProjectionRevoked = ::handleProjectionRevoked,
      releaseCaptureResources = ::releaseCaptureResources,
      sendPcm = resources::sendPcm,
      requestServiceCleanup = ::requestServiceCleanup,
    )
  }
  private val events by lazy { CaptureServiceEventDispatcher(audioCapture) }
  private val billingClient = BillingSessionClient()
  /**
   * Credentials are passed as a function reference, so the archive reads the session fields
   * current at each call.
   */
  private val archive: MobileArchiveCoordinator by lazy { MobileArchiveCoordinator(resources, ::billingCredentials) }
  private val overlayTranslation: CaptureOverlayTranslationCoordinator by lazy {
    CaptureOverlayTranslationCoordinator(
      overlay = overlay,
      commandAcks = commandAcks,
      post = resources::post,
      applyArchiveTranslation = archive::applyClickTranslation,
      emitEvent = ::emitEvent,
    )
  }

  /**
   * Created per session in beginSonioxSession and nulled in clearSessionFields.
   */
  private var transcriptAssembler: SonioxTranscriptAssembler? = null
  private var transcriptEmitter: CaptureTranscriptEmitter? = null
  private val billingHeartbeat by lazy {
    CaptureBillingHeartbeatCoordinator(
      startHeartbeat = BillingHeartbeatStarter(billingClient::startHeartbeatLoop),
      post = resources::post,
      activeCaptureId = audioCapture::activeCaptureId,
      snapshot = CaptureRuntime::snapshot,
      activeSessionId = { sessionId },
      emitWarning = { remainingSeconds, warning ->
        events.emit(
          "balanceWarning",
          mapOf("remainingSeconds" to remainingSeconds, "warning" to warning),
        )
      },
      terminate = { reason -> terminateForReason(normalizeStopReason(reason)) },
    )
  }
  private val finalizer by lazy {
    CaptureSessionFinalizer(
      billingCleanupJournal = billingCleanupJournal,
      billingClient = billingClient,
      events = events,
      commandAcks = commandAcks,
    )
  }
  private val inactivity by lazy {
    CaptureInactivityServiceAdapter(
      executor = resources.lifecycleExecutor,
      audioCapture = audioCapture,
      foregroundNotifier = foregroundNotifier,
      overlay = overlay,
      resources = resources,
      billingClient = billingClient,
      credentials = ::billingCredentials,
      emitEvent = ::emitEvent,
      finishAudioSync = { onComplete -> archive.finishSegment(false, onComplete) },
      beginAudioSync = archive::startSegment,
      beginReconnect = ::beginAutomaticReconnect,
      terminate = { terminateForReason(CaptureServiceContract.REASON_BILLING) },
    )
  }
  private val commandLifecycle by lazy {
    CaptureServiceCommandLifecycle(
      service = this,
      foregroundNotifier = foregroundNotifier,
      commandAcks = commandAcks,
      post = resources::post,
      handleProbe = { intent -> audioEventHandler.handleProbe(intent) },
      handleStart = ::handleStart,
      handlePause = ::handlePause,
      handleResume = ::handleResume,
      handleStop = ::handleStop,
      handleRefreshConfig = ::handleRefreshConfig,
      handleApplyOverlayTranslation = overlayTranslation::handleApplyTranslation,
      handleFailOverlayTranslation = overlayTranslation::handleFailTranslation,
      handleClearOverlayCaptions = overlayTranslation::handleClearCaptions,
      handleSetOverlayEnabled = overlayTranslation::handleSetEnabled,
      requestServiceCleanup = ::requestServiceCleanup,
    )
  }

  private var apiBaseUrl: String? = null
  private var authToken: String? = null
  private var sessionId: String? = null
  private var sonioxConfigJson: String? = null
  /**
   * Reported as the attempt number in captureReady, then reset to 0; for example, connecting after
   * reconnect attempt 3 emits attempt 3.
   */
  private var lastReconnectAttempt = 0
  private var unsubscribeActivityVisibility: (() -> Unit)? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The runtime is initialized before the visibility subscription, which can drive the overlay
    // right away.
    CaptureRuntime.initialize(this)
    unsubscribeActivityVisibility =
      InterpreterActivityVisibility.subscribe(overlay::setInterpreterVisible)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The start id is recorded before dispatch so that a later cleanup stops the service with the
    // newest id.
    serviceOwnership.recordStart(intent?.action, startId)
    return commandLifecycle.onStartCommand(intent)
  }

  override fun onDestroy() {
    unsubscribeActivityVisibility?.invoke()
    unsubscribeActivityVisibility = null
    // The overlay is hidden at once; the remaining teardown waits until the lifecycle gate has
    // closed.
    overlay.hide()
    lifecycleGate.close(::finishDestroy)
    super.onDestroy()
  }

  /**
   * Releases the service-owned resources once the lifecycle gate has closed.
   */
  private fun finishDestroy() {
    overlayTranslation.close()
    inactivity.stop()
    audioCapture.stop()
    billingClient.stopHeartbeatLoop()
    resources.cancelResumeTimeout()
    overlay.hide()
    resources.shutdown()
  }

  private fun handleStart(intent: Intent) {
    // Without a command id there is nothing to acknowledge, so the intent is ignored.
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    val captureId = audioCapture.activeCaptureId()
    // Start requires a finished preflight: an active capture id and the PREPARED phase.
    if (captureId == null || CaptureRuntime.snapshot().phase != CapturePhase.PREPARED) {
      commandAcks.reject(commandId, "service-unavailable", "Run audio preflight first.")
      return
    }
    // Frames must still be arriving, otherwise the prepared capture has already died.
    if (!audioCapture.hasRecentFrames()) {
      commandAcks.reject(commandId, "audio-start-failed", "Audio capture stopped before start.")
      return
    }
    val parameters = sessionParameters(intent)
    if (parameters == null) {
      commandAcks.reject(
        commandId,
        "configuration-invalid",
        "The native session configuration is incomplete.",
      )
      return
    }
    // The session must use the same source mode that preflight prepared.
    if (parameters.mode != audioCapture.activeCaptureMode()) {
      commandAcks.reject(
        commandId,
        "configuration-invalid",
        "The prepared audio source changed.",
      )
      return
    }

    beginSonioxSession(captureId, commandId, parameters)
  }

  private fun beginSonioxSession(
    captureId: String,
    commandId: String,
    parameters: SessionParameters,
  ) {
    // The session fields are stored before connectSoniox, which reads them and fails the capture
    // if any is missing.
    overlayTranslation.startSession(parameters)
    apiBaseUrl = parameters.apiBaseUrl
    authToken = parameters.authToken
    sessionId = parameters.sessionId
    sonioxConfigJson = parameters.configJson

    transcriptAssembler = SonioxTranscriptAssembler()
    transcriptEmitter = CaptureTranscriptEmitter(
      emit = ::emitEvent,
      markActivity = {
        billingClient.markActivity(System.currentTimeMillis())
        inactivity.markTranscriptActivity()
      },
    )
    inactivity.startSession()
    overlay.reset()
    // The start command stays pending until handleConnected calls completeReadiness or a failure
    // rejects it.
    commandAcks.trackStart(commandId)
    events.resetStop()

    // Streaming is enabled before the STARTING transition so audio flows as soon as the connection
    // opens.
    audioCapture.setStreaming(true)
    CaptureRuntime.transition(captureId, CapturePhase.STARTING, sessionId = parameters.sessionId)
    archive.startSession()
    // The session limit ends the capture with the max-duration reason.
    resources.scheduleSessionLimit {
      terminateForReason(CaptureServiceContract.REASON_MAX_DURATION)
    }
    connectSoniox(captureId)
  }

  private fun connectSoniox(captureId: String) {
    // Each missing field fails the capture with configuration-invalid instead of connecting.
    val api = apiBaseUrl ?: return failCapture("configuration-invalid", "API URL is missing.")
    val token = authToken ?: return failCapture("configuration-invalid", "Authentication is missing.")
    val captureSession = sessionId ?: return failCapture("configuration-invalid", "Session ID is missing.")
    // An assembler is recreated when cleanup has cleared it, for example when reconnecting.
    val assembler = transcriptAssembler ?: SonioxTranscriptAssembler().also { transcriptAssembler = it }
    // The config is supplied as a lambda, so a refreshed config applies to the next connect; "{}"
    // is used when none is stored.
    resources.connectSoniox(api, token, captureSession, { sonioxConfigJson ?: "{}" }, assembler) {
      generation,
      event ->
        handleSonioxEvent(captureId, generation, event)
    }
  }

  private fun handleSonioxEvent(captureId: String, generation: Long, event: CaptureSonioxEvent) {
    lifecycleGate.runIfOpen {
      // Events from an older Soniox generation, or for a capture that is no longer active in both
      // audio capture and the runtime, are discarded.
      if (
        !resources.isCurrentSoniox(generation) ||
        captureId != audioCapture.activeCaptureId() ||
        CaptureRuntime.snapshot().captureId != captureId
      ) {
        return@runIfOpen
      }
      when (event) {
        is CaptureSonioxEvent.Connecting -> handleConnecting(captureId)

        is CaptureSonioxEvent.Connected ->
          handleConnected(captureId, reconnected = event.reconnected)

        is CaptureSonioxEvent.Reconnecting -> handleReconnecting(captureId, event)

        is CaptureSonioxEvent.TextUpdates -> {
          // Each text update goes to the archive, the event stream and the overlay, in that order.
          archive.apply(event.updates)
          transcriptEmitter?.emitUpdates(event.updates)
          overlay.update(event.updates)
        }

        is CaptureSonioxEvent.AudioProgress ->
          CaptureRuntime.updateAudio(captureId, finalProcessedMs = event.finalMs, totalProcessedMs = event.totalMs)

        is CaptureSonioxEvent.Backpressure ->
          CaptureRuntime.updateAudio(captureId, queuedMs = event.queuedMs, droppedMs = event.droppedMs)

        // A finished stream ends the session with the billing reason.
        CaptureSonioxEvent.Finished -> terminateForReason(CaptureServiceContract.REASON_BILLING)

        is CaptureSonioxEvent.Error -> failCapture(event.code, event.message)
      }
    }
  }

  private fun handleConnecting(captureId: String) {
    val current = CaptureRuntime.snapshot().phase
    // A null result means the current phase ignores the connecting event; the transition is
    // skipped when the phase is unchanged.
    val next = phaseAfterSonioxConnecting(current) ?: return
    if (next != current) CaptureRuntime.transition(captureId, next)
  }

  private fun handleConnected(captureId: String, reconnected: Boolean) {
    val current = CaptureRuntime.snapshot().phase
    // Connected is acted on only from CONNECTING or RECONNECTING, so a late connection after a
    // pause or stop does nothing.
    if (current != CapturePhase.CONNECTING && current != CapturePhase.RECONNECTING) return
    val running = CaptureRuntime.transition(captureId, CapturePhase.RUNNING)
    // A successful connection cancels a pending resume or auto-reconnect timeout.
    resources.cancelResumeTimeout()
    emitEvent(
      "captureReady",
      mapOf(
        "attempt" to lastReconnectAttempt,
        "state" to if (reconnected) "reconnected" else "ready",
      ),
    )
    lastReconnectAttempt = 0
    billingHeartbeat.start(captureId, billingCredentials())
    // Completes whichever start or resume command is waiting, passing the RUNNING snapshot.
    commandAcks.completeReadiness(running)
    overlay.show()
    // onConnected returns true when this connection ended an automatic pause.
    if (inactivity.onConnected()) emitEvent("sessionAutoResumed")
  }

  private fun handleReconnecting(captureId: String, event: CaptureSonioxEvent.Reconnecting) {
    val current = CaptureRuntime.snapshot().phase
    val next = phaseAfterSonioxReconnecting(current) ?: return
    if (next != current) CaptureRuntime.transition(captureId, next)
    // The attempt is recorded even when the phase does not change, so captureReady reports it
    // later.
    lastReconnectAttempt = event.attempt
    // The reconnecting event is emitted only when the resulting phase is RECONNECTING.
    if (next == CapturePhase.RECONNECTING) {
      emitEvent(
        "reconnecting",
        mapOf("attempt" to event.attempt, "delayMs" to event.delayMs),
      )
    }
  }

  private fun handlePause(intent: Intent) {
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    val captureId = audioCapture.activeCaptureId() ?: run {
      commandAcks.reject(commandId, "not-running", "No capture is active.")
      return
    }
    val phase = CaptureRuntime.snapshot().phase
    // Pausing an already paused capture succeeds without doing anything.
    if (phase == CapturePhase.PAUSED) {
      commandAcks.complete(commandId)
      return
    }
    if (phase !in setOf(CapturePhase.RUNNING, CapturePhase.CONNECTING, CapturePhase.RECONNECTING)) {
      commandAcks.reject(commandId, "not-running", "Capture cannot be paused from ${phase.wireValue}.")
      return
    }

    // Audio, notification, resume timeout and overlay are set to paused first; the Soniox
    // connection is then retired gracefully and finishPause runs after that.
    inactivity.manualPause()
    audioCapture.pauseForSession()
    foregroundNotifier.showPaused()
    resources.cancelResumeTimeout()
    overlay.hide()
    resources.retireSonioxGracefully {
      finishPause(captureId, commandId)
    }
  }

  private fun finishPause(captureId: String, commandId: String) {
    // Checked again because the capture or phase may have changed while Soniox was being retired.
    if (captureId != audioCapture.activeCaptureId()) {
      commandAcks.reject(commandId, "stale-capture", "Capture changed.")
      return
    }
    if (!canCompleteManualPause(CaptureRuntime.snapshot().phase)) {
      commandAcks.reject(commandId, "capture-stopped", "Capture stopped.")
      return
    }

    CaptureRuntime.transition(captureId, CapturePhase.PAUSED)
    // The segment is closed as non-final so that resume can open a new one.
    archive.finishSegment(false)
    emitEvent("sessionStopped", mapOf("reason" to CaptureServiceContract.REASON_PAUSED))
    commandAcks.complete(commandId)
  }

  private fun handleResume(intent: Intent) {
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    val captureId = audioCapture.activeCaptureId() ?: run {
      commandAcks.reject(commandId, "not-paused", "No capture is active.")
      return
    }
    if (CaptureRuntime.snapshot().phase != CapturePhase.PAUSED) {
      commandAcks.reject(commandId, "not-paused", "Capture is not paused.")
      return
    }

    // After an automatic pause only live frames are required; a manual pause
    // restarts audio capture.
    val result = if (inactivity.wasAutomaticallyPaused()) {
      if (audioCapture.hasRecentFrames()) {
        CaptureAudioResumeResult.Ready
      } else {
        CaptureAudioResumeResult.Failure(
          "audio-start-failed",
          "Audio capture is not active.",
        )
      }
    } else {
      audioCapture.resumeAfterPause()
    }
    when (result) {
      is CaptureAudioResumeResult.Failure -> {
        commandAcks.reject(commandId, result.code, result.message)
        return
      }

      CaptureAudioResumeResult.Ready -> Unit
    }
    // The resume path is shared with automatic reconnects: the capture notification comes back,
    // streaming restarts and a new archive segment opens before connecting.
    inactivity.manualResumeStarted()
    audioCapture.activeCaptureMode()?.let(foregroundNotifier::showCapturing)

    // The resume command stays pending until handleConnected completes it or handleResumeTimeout
    // rejects it.
    commandAcks.trackResume(commandId)
    audioCapture.setStreaming(true)
    archive.startSegment()
    CaptureRuntime.transition(captureId, CapturePhase.CONNECTING)
    // If no connection is made within 18 s, the capture goes back to PAUSED and the pending resume
    // is rejected. It is armed before connecting, so it falls due before the new client's equal
    // initial-ready deadline, which would fail the capture instead.
    resources.scheduleResumeTimeout(RESUME_TIMEOUT_MS) {
      handleResumeTimeout(captureId)
    }
    connectSoniox(captureId)
  }

  private fun handleResumeTimeout(captureId: String) {
    val phase = CaptureRuntime.snapshot().phase
    // A timeout is ignored when the capture changed or when the connection already succeeded or
    // ended.
    if (captureId != audioCapture.activeCaptureId() ||
      (phase != CapturePhase.CONNECTING && phase != CapturePhase.RECONNECTING)
    ) {
      return
    }
    // When inactivity claims the timeout, the session ends with the billing reason instead of
    // returning to PAUSED.
    if (inactivity.handleResumeTimeout()) {
      resources.markResumeTimeoutElapsed()
      terminateForReason(CaptureServiceContract.REASON_BILLING)
      return
    }
    // Otherwise the capture reverts to a manual-style pause: the connection is aborted, audio is
    // paused, and the heartbeat and overlay are stopped.
    resources.markResumeTimeoutElapsed()
    resources.abortSoniox()
    audioCapture.pauseForSession()
    foregroundNotifier.showPaused()
    billingClient.stopHeartbeatLoop()
    overlay.hide()
    CaptureRuntime.transition(captureId, CapturePhase.PAUSED)
    archive.finishSegment(false)
    commandAcks.rejectResume("resume-timeout", "Audio could not reconnect.")
  }

  private fun handleRefreshConfig(intent: Intent) {
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    // An invalid config is rejected and the stored one is kept; a valid one applies from the next
    // connect.
    val sanitized = sanitizeConfig(intent.getStringExtra(EXTRA_SONIOX_CONFIG_JSON))
    if (sanitized == null) {
      commandAcks.reject(
        commandId,
        "configuration-invalid",
        "Speech-to-text settings are invalid. Restart the session.",
      )
      return
    }
    sonioxConfigJson = sanitized
    commandAcks.complete(commandId)
  }

  private fun handleStop(intent: Intent) {
    val commandId = intent.getStringExtra(EXTRA_COMMAND_ID) ?: return
    val reason = normalizeStopReason(intent.getStringExtra(EXTRA_STOP_REASON))
    val activeCaptureId = audioCapture.activeCaptureId()
    // A live, non-terminal capture goes through the graceful stop path.
    if (activeCaptureId != null && !CaptureRuntime.snapshot().phase.isTerminal) {
      beginStop(activeCaptureId, commandId, reason)
      return
    }

    // Ends a capture the runtime still tracks although no audio capture is active.
    val snapshot = CaptureRuntime.snapshot()
    snapshot.captureId
      ?.takeUnless { snapshot.phase.isTerminal }
      ?.let { captureId ->
        CaptureRuntime.transition(captureId, CapturePhase.STOPPING)
        // The runtime passes through STOPPING to ENDED and keeps the requested reason.
        CaptureRuntime.transition(captureId, CapturePhase.ENDED, reason = reason)
      }
    commandAcks.complete(commandId)
    // With no capture to finish, cleanup is requested at once.
    requestServiceCleanup()
  }

  private fun beginStop(
    captureId: String,
    commandId: String?,
    reason: String,
  ) {
    // STOPPING is entered only once, because a repeated stop would otherwise transition again.
    if (CaptureRuntime.snapshot().phase != CapturePhase.STOPPING) {
      CaptureRuntime.transition(captureId, CapturePhase.STOPPING)
    }
    audioCapture.setStreaming(false)
    inactivity.stop()
    // A probe still pending from preflight is rejected so its caller gets an answer.
    audioCapture.cancelProbe()?.let { pendingProbe ->
      commandAcks.reject(pendingProbe, "capture-stopped", "Capture stopped.")
    }
    billingClient.stopHeartbeatLoop()
    resources.cancelSessionLimit()
    resources.cancelResumeTimeout()
    overlay.hide()
    // Soniox is retired gracefully and finishStop runs after that.
    resources.retireSonioxGracefully {
      finishStop(captureId, commandId, reason)
    }
  }

  private fun finishStop(captureId: String, commandId: String?, reason: String) {
    // Credentials are taken before cleanup clears the session fields, so the finalizer still has
    // them.
    val credentials = billingCredentials()
    // The ownership token is taken before any release, so service cleanup waits for this archive
    // to finish.
    val archiveStart = serviceOwnership.beginArchive()
    releaseCaptureResources()
    completeTerminationAfterArchiveStarts(
      beginArchive = { done -> archive.finishSegment(true) { done() } },
      completeLifecycle = { finalizer.completeStop(captureId, commandId, reason, credentials) },
      completeCleanup = { completeArchiveCleanup(archiveStart) },
    )
  }

  private fun handleProjectionRevoked(captureId: String) {
    if (captureId != audioCapture.activeCaptureId()) return
    val phase = CaptureRuntime.snapshot().phase
    // A projection loss during a stop or after the end is ignored.
    if (phase == CapturePhase.STOPPING || phase.isTerminal) return
    terminateForReason(CaptureServiceContract.REASON_PROJECTION_STOPPED)
  }

  /**
   * System-initiated stops have no command id, so no acknowledgement is sent; the stop path runs
   * only once per capture.
   */
  private fun terminateForReason(reason: String) {
    audioCapture.activeCaptureId()?.let { captureId ->
      val phase = CaptureRuntime.snapshot().phase
      if (phase != CapturePhase.STOPPING && !phase.isTerminal) {
        beginStop(captureId, null, normalizeStopReason(reason))
      }
    }
  }

  private fun failCapture(errorCode: String, message: String) {
    val captureId = audioCapture.activeCaptureId() ?: return
    val phase = CaptureRuntime.snapshot().phase
    // A failure during STOPPING finishes the stop with the billing reason instead of marking the
    // capture FAILED.
    if (phase == CapturePhase.STOPPING) {
      finishStop(captureId, null, CaptureServiceContract.REASON_BILLING)
      return
    }
    if (phase.isTerminal) {
      return
    }
    // Credentials and the ownership token are taken before the FAILED transition and the release,
    // as in finishStop.
    val credentials = billingCredentials()
    val archiveStart = serviceOwnership.beginArchive()
    CaptureRuntime.transition(
      captureId,
      CapturePhase.FAILED,
      errorCode = errorCode,
      errorMessage = message,
    )
    emitEvent("error", mapOf("code" to errorCode, "message" to message))
    // Every outstanding command is rejected with the same error code and message.
    commandAcks.rejectPending(errorCode, message)
    releaseCaptureResources()
    completeTerminationAfterArchiveStarts(
      beginArchive = { done -> archive.finishSegment(true) { done() } },
      completeLifecycle = { finalizer.completeFailure(captureId, credentials) },
      completeCleanup = { completeArchiveCleanup(archiveStart) },
    )
  }

  /**
   * Shared by stop, failure and audioEventHandler; it only releases resources and does not touch
   * phases or session fields.
   */
  private fun releaseCaptureResources() {
    overlayTranslation.cancelActive(clearSpinner = true)
    audioCapture.stop()
    resources.cancelResumeTimeout()
    resources.cancelSessionLimit()
    resources.abortSoniox()
  }

  private fun emitEvent(type: String, values: Map<String, Any?> = emptyMap()) {
    events.emit(type, values)
  }

  /**
   * Resets everything beginSonioxSession set up, so a later start begins with no leftover
   * credentials, config or archive state.
   */
  private fun clearSessionFields() {
    inactivity.stop()
    resources.cancelSessionLimit()
    overlayTranslation.clearSession()
    sessionId = null
    apiBaseUrl = null
    authToken = null
    sonioxConfigJson = null
    transcriptAssembler = null
    transcriptEmitter = null
    archive.clear()
    lastReconnectAttempt = 0
  }

  private fun completeArchiveCleanup(ownershipToken: Long) {
    // serviceOwnership calls performServiceCleanup with a start id only when its ownership rules
    // allow it.
    serviceOwnership.completeArchive(ownershipToken, ::performServiceCleanup)
  }

  private fun requestServiceCleanup() {
    serviceOwnership.requestCleanup(::performServiceCleanup)
  }

  private fun performServiceCleanup(startId: Int) {
    clearSessionFields()
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    // stopSelfResult stops the service only if startId is still the most recent start id.
    stopSelfResult(startId)
  }

  /**
   * Builds credentials from the current fields, so the values are null once cleanup has run.
   */
  private fun billingCredentials() =
    BillingSessionCredentials(sessionId = sessionId, apiBaseUrl = apiBaseUrl, authToken = authToken)

  /**
   * An automatic reconnect uses the same timeout and connect path as a manual resume.
   */
  private fun beginAutomaticReconnect(captureId: String) {
    CaptureRuntime.transition(captureId, CapturePhase.CONNECTING)
    emitEvent("sessionAutoResumeStarted")
    resources.scheduleResumeTimeout(RESUME_TIMEOUT_MS) { handleResumeTimeout(captureId) }
    connectSoniox(captureId)
  }

  companion object {
    /**
     * 18 seconds, shared by manual resume and automatic reconnect.
     */
    private const val RESUME_TIMEOUT_MS = 18_000L
  }
}
