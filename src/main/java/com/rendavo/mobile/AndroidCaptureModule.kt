/*
 * Exposes native audio capture controls to React Native as the "AndroidCapture" module. Each
 * bridge call checks its arguments, then either answers at once from CaptureRuntime snapshots and
 * stored preferences or becomes a command sent to the capture service through
 * CaptureServiceIntents. Commands are first registered with CaptureCommandBus to get a ticket id.
 * The intent is launched only when the ticket allows dispatch, and the bus result is handed back
 * on the React UI queue thread to settle the promise, with a delayed timeout posted for every
 * command. Preflight uses the projection grant that ProjectionPermissionCoordinator holds, and
 * start only proceeds when the runtime snapshot's mode matches the requested mode.
 */
package com.rendavo.mobile

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.rendavo.mobile.capture.BillingCleanupJournal
import com.rendavo.mobile.capture.CaptureBridgeResult
import com.rendavo.mobile.capture.CaptureCommandBus
import com.rendavo.mobile.capture.CaptureCommandOutcome
import com.rendavo.mobile.capture.CaptureCommandResult
import com.rendavo.mobile.capture.CapturePhase
import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.mobile.capture.CaptureServiceContract
import com.rendavo.mobile.capture.CaptureServiceIntents
import com.rendavo.mobile.capture.OverlayTranslationConfig
import com.rendavo.mobile.overlay.CaptureOverlayPreferences
import com.rendavo.mobile.soniox.SonioxSessionConfig

class AndroidCaptureModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Holds billing session ids waiting for cleanup; its add and write return a success flag that
   * decides whether the JS promise resolves or rejects.
   */
  private val billingCleanupJournal = BillingCleanupJournal(reactContext)
  private val captureAudioSourcePreferences = CaptureAudioSourcePreferences(reactContext)
  /**
   * Used only to schedule command timeouts on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val projectionPermissionCoordinator = ProjectionPermissionCoordinator(reactContext)

  /**
   * Runtime and event emitter get the context when the module is built, before any bridge method
   * can run; the coordinator attached here is released in invalidate.
   */
  init {
    CaptureRuntime.initialize(reactContext)
    CaptureEventEmitter.attach(reactContext)
    projectionPermissionCoordinator.attach()
  }

  override fun getName(): String = "AndroidCapture"

  /**
   * Read by JavaScript as static module constants; eventContractVersion lets the JS side check
   * which event shape to expect.
   */
  override fun getConstants(): MutableMap<String, Any> =
    mutableMapOf(
      "apiBaseUrl" to "https://api.capture-app.example",
      "webAppBaseUrl" to "https://app.capture-app.example",
      "authCallbackUrl" to "captureapp://mobile-auth",
      "eventContractVersion" to 2,
    )

  override fun invalidate() {
    // Detaches the coordinator before the base module tears down.
    projectionPermissionCoordinator.invalidate()
    super.invalidate()
  }

  @ReactMethod
  fun isAvailable(promise: Promise) {
    // On this platform the module always reports itself available.
    promise.resolve(true)
  }

  @ReactMethod
  fun prepareSession(options: ReadableMap, promise: Promise) {
    // Null when "mode" is missing, blank, not a string, or not one of system, mic or both.
    val mode = captureMode(options)
    if (mode == null) {
      resolvePermissionDenied(promise, "unavailable", "Choose system, mic, or both audio.")
      return
    }
    val activity = reactContext.currentActivity
    // The coordinator needs an activity; without one the call resolves a permission-denied result
    // instead of rejecting.
    if (activity == null) {
      resolvePermissionDenied(promise, "unavailable", "No Android activity is available.")
      return
    }
    // From here the coordinator owns the promise and settles it.
    projectionPermissionCoordinator.prepare(activity, mode, promise)
  }

  @ReactMethod
  fun preflightSession(options: ReadableMap, promise: Promise) {
    val mode = captureMode(options)
    if (mode == null) {
      promise.resolve(
        CaptureBridgeResult.preflight(
          unavailableResult("audio-source-unavailable", "Choose system, mic, or both audio."),
        ),
      )
      return
    }
    // Null when the coordinator holds no still-valid prepared capture for this mode, for example
    // when it was prepared for "mic" but preflight asks for "both".
    val grant = projectionPermissionCoordinator.validCapture(mode)
    if (grant == null) {
      promise.resolve(
        CaptureBridgeResult.preflight(
          unavailableResult("permission-expired", "Grant Android capture permission again."),
        ),
      )
      return
    }
    // The probe carries the grant's projection result code and data; the prepared capture is
    // cleared only after the intent launches without throwing, so a failed launch leaves the grant
    // in place.
    submitCommand(
      command = "probe",
      promise = promise,
      launch = { commandId ->
        CaptureServiceIntents.probe(
          reactContext,
          commandId,
          grant.captureId,
          grant.mode,
          grant.resultCode,
          grant.data,
        )
        projectionPermissionCoordinator.clearPreparedCapture()
      },
    ) { result ->
      promise.resolve(CaptureBridgeResult.preflight(result))
    }
  }

  @ReactMethod
  fun startSession(options: ReadableMap, promise: Promise) {
    val mode = captureMode(options)
    // Start needs the mode the runtime already has; a request for "both" while the snapshot holds
    // "mic" is rejected.
    val current = CaptureRuntime.snapshot()
    if (mode == null || current.mode != mode) {
      promise.resolve(
        CaptureBridgeResult.start(
          rejectedResult(
            "configuration-invalid",
            "The prepared audio source changed. Start again.",
          ),
        ),
      )
      return
    }
    val apiBaseUrl = optionalString(options, "apiBaseUrl")
    val authToken = optionalString(options, "authToken")
    val billingSessionId = optionalString(options, "billingSessionId")
    // Older callers only send "sessionId".
    val sessionId = billingSessionId ?: optionalString(options, "sessionId")
    // Null when the value is blank or SonioxSessionConfig.sanitize throws, and either case rejects
    // the start.
    val sonioxConfigJson = sanitizeConfig(optionalString(options, "sonioxConfigJson"))
    // Only parsed to validate it; the raw string is forwarded, with an absent value sent as an
    // empty string.
    val overlayTranslationConfig =
      optionalString(options, "overlayTranslationConfigJson")
    if (
      apiBaseUrl == null ||
      authToken == null ||
      sessionId == null ||
      sonioxConfigJson == null ||
      OverlayTranslationConfig.parse(overlayTranslationConfig) == null
    ) {
      promise.resolve(
        CaptureBridgeResult.start(
          rejectedResult(
            "configuration-invalid",
            "The native session configuration is incomplete.",
          ),
        ),
      )
      return
    }
    submitCommand(
      command = "start",
      promise = promise,
      launch = { commandId ->
        CaptureServiceIntents.start(
          reactContext,
          commandId,
          mode,
          apiBaseUrl,
          authToken,
          sessionId,
          sonioxConfigJson,
          overlayTranslationConfig ?: "",
        )
      },
      resolve = { result -> promise.resolve(CaptureBridgeResult.start(result)) },
    )
  }

  @ReactMethod
  fun getSnapshot(promise: Promise) {
    promise.resolve(CaptureBridgeResult.snapshot(CaptureRuntime.snapshot()))
  }

  @ReactMethod
  fun getSessionState(promise: Promise) {
    promise.resolve(CaptureBridgeResult.legacySessionState(CaptureRuntime.snapshot()))
  }

  @ReactMethod
  fun getPendingBillingSessionIds(promise: Promise) {
    val identifiers = Arguments.createArray()
    // Journal entries come back to JavaScript as a string array in the order read returns them.
    billingCleanupJournal.read().forEach(identifiers::pushString)
    promise.resolve(identifiers)
  }

  @ReactMethod
  fun getCaptureAudioSource(promise: Promise) {
    promise.resolve(captureAudioSourcePreferences.get().value)
  }

  @ReactMethod
  fun setCaptureAudioSource(source: String, promise: Promise) {
    // The value is checked against the three accepted names before CaptureMode.from sees it.
    val mode = if (isCurrentCaptureMode(source)) CaptureMode.from(source) else null
    if (mode == null) {
      promise.reject("configuration-invalid", "Choose system, mic, or both audio.")
      return
    }
    if (captureAudioSourcePreferences.set(mode)) promise.resolve(null)
    else promise.reject("settings-write-failed", "The audio source preference could not be saved.")
  }

  @ReactMethod
  fun addPendingBillingSessionId(sessionId: String, promise: Promise) {
    // A blank id short-circuits to a failed write without touching the journal.
    resolveBillingJournalWrite(
      saved = sessionId.isNotBlank() && billingCleanupJournal.add(sessionId),
      promise = promise,
    )
  }

  @ReactMethod
  fun setPendingBillingSessionIds(sessionIds: ReadableArray, promise: Promise) {
    // Null and blank entries are dropped; order and duplicates are kept, and the result replaces
    // the whole journal.
    val normalized = mutableListOf<String>()
    for (index in 0 until sessionIds.size()) {
      val sessionId = sessionIds.getString(index)
      if (!sessionId.isNullOrBlank()) {
        normalized.add(sessionId)
      }
    }
    resolveBillingJournalWrite(
      saved = billingCleanupJournal.write(normalized),
      promise = promise,
    )
  }

  private fun resolveBillingJournalWrite(saved: Boolean, promise: Promise) {
    if (saved) promise.resolve(null)
    else promise.reject(
      "billing-journal-write-failed",
      "The billing cleanup journal could not be saved.",
    )
  }

  @ReactMethod
  fun stopSession(promise: Promise) {
    val current = CaptureRuntime.snapshot()
    // Stopping while idle is a no-op that still resolves.
    if (current.phase == CapturePhase.IDLE) {
      promise.resolve(null)
      return
    }
    if (current.phase == CapturePhase.ENDED) {
      // An ended state is cleared locally and no service command is sent.
      CaptureRuntime.clearRestoredEnded()
      promise.resolve(null)
      return
    }
    // A capture that was prepared but never started is stopped by the coordinator, with no service
    // command.
    if (projectionPermissionCoordinator.stopPreparedCapture(current)) {
      promise.resolve(null)
      return
    }
    submitVoidCommand("stop", promise) { commandId ->
      CaptureServiceIntents.stop(reactContext, commandId, CaptureServiceContract.REASON_USER)
    }
  }

  @ReactMethod
  fun pauseSession(promise: Promise) {
    submitVoidCommand("pause", promise) { commandId ->
      CaptureServiceIntents.pause(reactContext, commandId)
    }
  }

  @ReactMethod
  fun resumeSession(promise: Promise) {
    submitVoidCommand("resume", promise) { commandId ->
      CaptureServiceIntents.resume(reactContext, commandId)
    }
  }

  @ReactMethod
  fun refreshSonioxConfig(sonioxConfigJson: String?, promise: Promise) {
    // An invalid config rejects even when no session is running, because this check comes before
    // the phase check.
    val sanitized = sanitizeConfig(sonioxConfigJson)
    if (sanitized == null) {
      promise.reject(
        "configuration-invalid",
        "Speech-to-text settings are invalid. Restart the session.",
      )
      return
    }
    // In a terminal phase no command is sent and the call resolves anyway.
    if (CaptureRuntime.snapshot().phase.isTerminal) {
      promise.resolve(null)
      return
    }
    submitVoidCommand("refresh-config", promise) { commandId ->
      CaptureServiceIntents.refreshConfig(reactContext, commandId, sanitized)
    }
  }

  @ReactMethod
  fun applyOverlayTranslation(
    sessionId: String,
    requestId: String?,
    segmentId: String,
    translation: String,
    promise: Promise,
  ) {
    // Blank arguments resolve silently rather than reject.
    if (sessionId.isBlank() || segmentId.isBlank() || translation.isBlank()) {
      promise.resolve(null)
      return
    }
    // The command name embeds the session and segment ids, so it also names the failing item in
    // the timeout message.
    submitVoidCommand("overlay-translation:$sessionId:$segmentId", promise) { commandId ->
      CaptureServiceIntents.applyOverlayTranslation(
        reactContext,
        commandId,
        sessionId,
        requestId,
        segmentId,
        translation,
      )
    }
  }

  @ReactMethod
  fun acknowledgeOverlayTranslationRequest(
    sessionId: String,
    requestId: String,
    promise: Promise,
  ) {
    // Blank ids resolve false; otherwise the emitter's own boolean is returned.
    if (sessionId.isBlank() || requestId.isBlank()) {
      promise.resolve(false)
      return
    }
    promise.resolve(CaptureEventEmitter.acknowledgeOverlayTranslation(sessionId, requestId))
  }

  @ReactMethod
  fun failOverlayTranslation(
    sessionId: String,
    requestId: String,
    segmentId: String,
    promise: Promise,
  ) {
    if (sessionId.isBlank() || requestId.isBlank() || segmentId.isBlank()) {
      promise.resolve(null)
      return
    }
    submitVoidCommand("overlay-translation-failed:$sessionId:$requestId", promise) { commandId ->
      CaptureServiceIntents.failOverlayTranslation(
        reactContext,
        commandId,
        sessionId,
        requestId,
        segmentId,
      )
    }
  }

  @ReactMethod
  fun clearCaptionOverlay(
    sessionId: String,
    segmentIds: ReadableArray,
    promise: Promise,
  ) {
    if (sessionId.isBlank()) {
      promise.resolve(null)
      return
    }
    // A set removes duplicate segment ids; null and blank entries are skipped, and an empty set is
    // still sent.
    val identifiers = mutableSetOf<String>()
    for (index in 0 until segmentIds.size()) {
      segmentIds.getString(index)?.takeIf { it.isNotBlank() }?.let(identifiers::add)
    }
    submitVoidCommand("clear-overlay:$sessionId", promise) { commandId ->
      CaptureServiceIntents.clearOverlayCaptions(
        reactContext,
        commandId,
        sessionId,
        identifiers,
      )
    }
  }

  @ReactMethod
  fun canDrawOverlays(promise: Promise) {
    promise.resolve(Settings.canDrawOverlays(reactContext))
  }

  @ReactMethod
  fun openOverlaySettings(promise: Promise) {
    // The "package:" URI opens this app's overlay permission page; FLAG_ACTIVITY_NEW_TASK is
    // needed because the activity is started from an application context, not an activity.
    val intent = Intent(
      Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:${reactContext.packageName}"),
    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactContext.startActivity(intent)
    // Resolves as soon as the settings screen is launched, not when the user returns.
    promise.resolve(null)
  }

  @ReactMethod
  fun getCaptionOverlayEnabled(promise: Promise) {
    promise.resolve(CaptureOverlayPreferences.isEnabled(reactContext))
  }

  @ReactMethod
  fun setCaptionOverlayEnabled(enabled: Boolean, promise: Promise) {
    // The preference is saved first, so a failed write sends nothing to the service.
    if (!CaptureOverlayPreferences.setEnabled(reactContext, enabled)) {
      promise.reject(
        "overlay-preference-write-failed",
        "Caption overlay preference could not be saved.",
      )
      return
    }
    // Outside a live session the saved preference is enough and no command is sent.
    if (CaptureRuntime.snapshot().phase.isTerminal) {
      promise.resolve(null)
      return
    }
    submitVoidCommand("set-overlay-enabled:$enabled", promise) { commandId ->
      CaptureServiceIntents.setOverlayEnabled(reactContext, commandId, enabled)
    }
  }

  /**
   * Kept as no-ops so React Native's NativeEventEmitter can call them on this module.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  private fun submitVoidCommand(
    command: String,
    promise: Promise,
    launch: (String) -> Unit,
  ) {
    // Success resolves null; any other outcome rejects with the result's reason and message, or
    // with generic defaults.
    submitCommand(command, promise, launch) { result ->
      if (result.outcome == CaptureCommandOutcome.SUCCESS) promise.resolve(null)
      else {
        promise.reject(
          result.reason ?: "native-command-failed",
          result.message ?: "The native capture command failed.",
        )
      }
    }
  }

  private fun submitCommand(
    command: String,
    promise: Promise,
    launch: (String) -> Unit,
    resolve: (CaptureCommandResult) -> Unit,
  ) {
    // The bus callback can arrive on any thread, so resolution is moved to the React UI queue
    // thread.
    val ticket = CaptureCommandBus.submit(command) { result ->
      reactContext.runOnUiQueueThread { resolve(result) }
    }
    // When the ticket says not to dispatch, nothing is launched, but the promise still waits for
    // the bus result or the timeout.
    if (ticket.shouldDispatch) {
      try {
        launch(ticket.id)
      } catch (error: RuntimeException) {
        CaptureCommandBus.complete(
          ticket.id,
          rejectedResult(
            "service-unavailable",
            error.message ?: "Android capture service failed.",
          ),
        )
      }
    }
    // Fails the command if the service never reports back.
    mainHandler.postDelayed(
      {
        CaptureCommandBus.timeout(
          ticket.id,
          "The native $command command timed out.",
        )
      },
      COMMAND_TIMEOUT_MS,
    )
  }

  private fun captureMode(options: ReadableMap): CaptureMode? =
    optionalString(options, "mode")?.let { source ->
      if (isCurrentCaptureMode(source)) CaptureMode.from(source) else null
    }

  /**
   * Only these three strings count as valid modes; matching is case-sensitive.
   */
  private fun isCurrentCaptureMode(value: String): Boolean =
    when (value) {
      "system", "mic", "both" -> true
      else -> false
    }

  private fun optionalString(options: ReadableMap, key: String): String? {
    // Missing keys and explicit nulls both map to null.
    if (!options.hasKey(key) || options.isNull(key)) return null
    return try {
      // Blank strings are treated as absent, and a non-string value whose getString throws also
      // yields null.
      options.getString(key)?.takeIf { value -> value.isNotBlank() }
    } catch (error: RuntimeException) {
      null
    }
  }

  /**
   * Blank input and any exception from sanitize both give null, so callers treat them the same.
   */
  private fun sanitizeConfig(raw: String?): String? =
    raw?.takeIf { value -> value.isNotBlank() }?.let { value ->
      try {
        SonioxSessionConfig.sanitize(value)
      } catch (error: Exception) {
        null
      }
    }

  /**
   * Resolves rather than rejects, attaching the current snapshot with the reason and message.
   */
  private fun resolvePermissionDenied(
    promise: Promise,
    reason: String,
    message: String,
  ) {
    promise.resolve(
      CaptureBridgeResult.permissionDenied(
        CaptureRuntime.snapshot(),
        reason,
        message,
      ),
    )
  }

  /**
   * Builds an UNAVAILABLE result that carries the runtime snapshot taken at call time.
   */
  private fun unavailableResult(
    reason: String,
    message: String,
  ): CaptureCommandResult =
    CaptureCommandResult(
      outcome = CaptureCommandOutcome.UNAVAILABLE,
      snapshot = CaptureRuntime.snapshot(),
      reason = reason,
      message = message,
    )

  /**
   * Builds a REJECTED result that also carries the snapshot taken at call time.
   */
  private fun rejectedResult(reason: String, message: String): CaptureCommandResult =
    CaptureCommandResult(
      outcome = CaptureCommandOutcome.REJECTED,
      snapshot = CaptureRuntime.snapshot(),
      reason = reason,
      message = message,
    )

  private companion object {
    // 20 seconds, shared by every command.
    const val COMMAND_TIMEOUT_MS = 20_000L
  }
}
