/*
 * Connects the caption overlay to a remote translation service, with at most one request in flight
 * at a time. startSession stores the endpoint, token and parsed config. requestTranslation builds
 * and enqueues an HTTP call, and the call's result comes back through post into
 * completeTranslation. Incoming intents apply, fail or clear translations, or set the overlay
 * preference, and each intent that carries a command id is completed or rejected through
 * commandAcks. The single pending request lives in activeTranslation, and a result is used only
 * while that field still holds the same instance.
 */
package com.rendavo.mobile.capture

import android.content.Intent

import com.rendavo.mobile.overlay.CaptureOverlayController
import com.rendavo.mobile.overlay.CaptureOverlayTranslationSource

import okhttp3.Call

/** Coordinates overlay translation requests, their results and the overlay commands. */
internal class CaptureOverlayTranslationCoordinator(
    private val overlay: CaptureOverlayController,
    private val commandAcks: CaptureCommandAcks,
    private val post: (action: () -> Unit) -> Unit,
    private val applyArchiveTranslation: (segmentId: String, translation: String) -> Unit,
    private val emitEvent: (event: String, data: Map<String, Any?>) -> Unit,
    private val snapshot: () -> CaptureSnapshot = CaptureRuntime::snapshot,
    private val client: OverlayTranslationClient = OverlayTranslationClient(),
) {
    /**
     * Null until startSession runs and again after clearSession; requestTranslation returns at
     * once while it is null.
     */
    private var session: OverlayTranslationSession? = null
    /**
     * completeTranslation compares this field by reference, so a result for a request that was
     * cancelled or replaced is ignored.
     */
    private var activeTranslation: ActiveOverlayTranslation? = null

    fun startSession(parameters: SessionParameters) {
        // Cancels and fails any request from the previous session before the session is replaced.
        cancelActive(clearSpinner = true)
        session = OverlayTranslationSession(
            sessionId = parameters.sessionId,
            apiBaseUrl = parameters.apiBaseUrl,
            authToken = parameters.authToken,
            config =
                OverlayTranslationConfig.parse(
                    parameters.overlayTranslationConfigJson,
                ),
        )
    }

    fun handleApplyTranslation(intent: Intent) {
        // An intent without a command id is dropped and never acknowledged.
        val commandId =
            intent.getStringExtra(EXTRA_COMMAND_ID)
                ?: return
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        val segmentId = intent.getStringExtra(EXTRA_SEGMENT_ID)
        val translation = intent.getStringExtra(EXTRA_TRANSLATION)
        if (
            shouldApplyOverlayTranslation(
                activeSessionId = session?.sessionId,
                resultSessionId = sessionId,
                segmentId = segmentId,
                translation = translation,
            ) &&
            segmentId != null &&
            translation != null
        ) {
            // Cancelling the matching request clears activeTranslation, so that request's later
            // result returns early in completeTranslation and cannot overwrite the translation
            // applied here.
            cancelMatching(sessionId, segmentId)
            overlay.applyTranslation(segmentId, translation)
            applyArchiveTranslation(segmentId, translation)
        }
        // The command is acknowledged whether or not the translation was applied.
        commandAcks.complete(commandId)
    }

    fun handleFailTranslation(intent: Intent) {
        val commandId =
            intent.getStringExtra(EXTRA_COMMAND_ID)
                ?: return
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        val segmentId = intent.getStringExtra(EXTRA_SEGMENT_ID)
        // The session ids are compared as they are, so a missing session id matches only while no
        // session is set.
        if (session?.sessionId == sessionId && !segmentId.isNullOrBlank()) {
            cancelMatching(sessionId, segmentId)
            overlay.failTranslation(segmentId)
        }
        commandAcks.complete(commandId)
    }

    fun handleClearCaptions(intent: Intent) {
        val commandId =
            intent.getStringExtra(EXTRA_COMMAND_ID)
                ?: return
        val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
        // When the session does not match, the command is still acknowledged but the overlay and
        // the pending request are left alone.
        if (!shouldClearOverlayCaptions(session?.sessionId, sessionId)) {
            commandAcks.complete(commandId)
            return
        }
        val segmentIds =
            intent.getStringArrayListExtra(
                EXTRA_SEGMENT_IDS,
            ) ?: emptyList()
        // Drops the pending request without marking its segment failed, then clears the listed
        // segments.
        cancelActive(clearSpinner = false)
        overlay.clear(segmentIds)
        commandAcks.complete(commandId)
    }

    /** Applies the user's caption overlay preference carried by the intent. */
    fun handleSetEnabled(intent: Intent) {
        val commandId =
            intent.getStringExtra(EXTRA_COMMAND_ID)
                ?: return
        // getBooleanExtra would silently return the default false for a missing extra, so a
        // missing value is rejected instead of turning the overlay off.
        if (!intent.hasExtra(EXTRA_OVERLAY_ENABLED)) {
            commandAcks.reject(
                commandId,
                "configuration-invalid",
                "Caption overlay preference is missing.",
            )
            return
        }
        overlay.setUserEnabled(
            intent.getBooleanExtra(
                EXTRA_OVERLAY_ENABLED,
                false,
            ),
        )
        commandAcks.complete(commandId)
    }

    fun requestTranslation(source: CaptureOverlayTranslationSource) {
        val currentSession = session ?: return
        // The segment is failed at once if the phase does not allow translation, the config is
        // missing, the URL or token is blank, or another request is already pending.
        if (
            !canRequestOverlayTranslation(snapshot().phase) ||
            currentSession.config == null || currentSession.apiBaseUrl.isBlank() ||
            currentSession.authToken.isBlank() || activeTranslation != null
        ) {
            overlay.failTranslation(source.segmentId)
            return
        }
        // The translation direction is chosen by the session config from the language detected for
        // this segment.
        val direction = currentSession.config.direction(source.detectedLanguage)
        // createCall has already failed the segment when it returns null, so this path just
        // returns.
        val call =
            createCall(
                OverlayTranslationHttpRequest(
                    apiBaseUrl = currentSession.apiBaseUrl,
                    authToken = currentSession.authToken,
                    sessionId = currentSession.sessionId,
                    source = source,
                    direction = direction,
                    config = currentSession.config,
                ),
                source,
            ) ?: return
        val active =
            ActiveOverlayTranslation(
                sessionId = currentSession.sessionId,
                source = source,
                call = call,
            )
        // Stored before enqueueing so the callback can check its request against this field by
        // reference.
        activeTranslation = active
        try {
            // The result is handed to post rather than handled inside the client callback.
            client.enqueue(call) { result ->
                post {
                    completeTranslation(active, result)
                }
            }
        } catch (error: RuntimeException) {
            // Clears the field only if it still holds this request, then cancels the call and
            // fails the segment.
            if (activeTranslation === active) activeTranslation = null
            call.cancel()
            overlay.failTranslation(source.segmentId)
        }
    }

    /**
     * clearSpinner decides whether the cancelled segment is also marked failed on the overlay.
     */
    fun cancelActive(clearSpinner: Boolean) {
        val active = activeTranslation ?: return
        activeTranslation = null
        active.call.cancel()
        if (clearSpinner) overlay.failTranslation(active.source.segmentId)
    }

    fun clearSession() {
        cancelActive(clearSpinner = true)
        session = null
    }

    fun close() {
        // Cancels without marking a segment failed and leaves session set.
        cancelActive(clearSpinner = false)
        client.close()
    }

    private fun createCall(
        request: OverlayTranslationHttpRequest,
        source: CaptureOverlayTranslationSource,
    ): Call? {
        return try {
            client.createCall(request)
        } catch (error: RuntimeException) {
            overlay.failTranslation(source.segmentId)
            null
        }
    }

    private fun completeTranslation(
        request: ActiveOverlayTranslation,
        result: OverlayTranslationHttpResult,
    ) {
        // The request was cancelled or replaced after it was sent.
        if (activeTranslation !== request) return
        activeTranslation = null
        // If the session changed or the phase no longer allows translation, even a successful
        // result only fails the segment.
        if (
            session?.sessionId != request.sessionId ||
            !canRequestOverlayTranslation(snapshot().phase)
        ) {
            overlay.failTranslation(request.source.segmentId)
            return
        }
        when (result) {
            is OverlayTranslationHttpResult.Success ->
                completeSuccessfulTranslation(request, result.translation)
            OverlayTranslationHttpResult.Failure ->
                overlay.failTranslation(request.source.segmentId)
        }
    }

    private fun completeSuccessfulTranslation(
        request: ActiveOverlayTranslation,
        translation: String,
    ) {
        // The overlay reports whether it actually showed the translation for this source.
        val shown = overlay.applyTranslation(request.source, translation)
        if (!shown) {
            // A translation the overlay did not show is neither archived nor reported.
            overlay.failTranslation(request.source.segmentId)
            return
        }
        applyArchiveTranslation(request.source.segmentId, translation)
        emitEvent(
            "translation",
            overlayTranslationEventValues(
                segmentId = request.source.segmentId,
                translation = translation,
                snapshot = snapshot(),
            ),
        )
    }

    private fun cancelMatching(resultSessionId: String?, segmentId: String?) {
        val active = activeTranslation ?: return
        // Both ids must match. For example, with an active request for session s1 and segment 7, a
        // result for s1 and segment 8 leaves the call running.
        if (active.sessionId != resultSessionId || active.source.segmentId != segmentId) return
        activeTranslation = null
        active.call.cancel()
    }
}
