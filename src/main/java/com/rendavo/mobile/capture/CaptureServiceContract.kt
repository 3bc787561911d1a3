/*
 * Defines the intent action, extra and reason strings shared by the capture service and its
 * callers, along with stateless helpers. The helpers check start parameters, normalise stop
 * reasons and decide whether callbacks or overlay results belong to the active capture or session.
 * transitionToEnded is the only helper here that reads or changes CaptureRuntime.
 */
package com.rendavo.mobile.capture

import android.content.Intent
import android.os.Build
import android.os.Parcelable
import com.rendavo.mobile.CaptureMode
import com.rendavo.mobile.soniox.SonioxSessionConfig

internal object CaptureServiceContract {
    const val ACTION_START = "com.rendavo.mobile.capture.START"

    const val ACTION_PAUSE = "com.rendavo.mobile.capture.PAUSE"

    const val ACTION_RESUME = "com.rendavo.mobile.capture.RESUME"

    const val ACTION_STOP = "com.rendavo.mobile.capture.STOP"

    const val ACTION_REFRESH_REMOTE_CONFIG = "com.rendavo.mobile.capture.REFRESH_CONFIG"

    const val ACTION_APPLY_OVERLAY_TRANSLATION = "com.rendavo.mobile.capture.APPLY_OVERLAY_TRANSLATION"

    const val ACTION_FAIL_OVERLAY_TRANSLATION = "com.rendavo.mobile.capture.FAIL_OVERLAY_TRANSLATION"

    const val ACTION_CLEAR_OVERLAY_CAPTIONS = "com.rendavo.mobile.capture.CLEAR_OVERLAY_CAPTIONS"

    const val ACTION_SET_OVERLAY_ENABLED = "com.rendavo.mobile.capture.SET_OVERLAY_ENABLED"

    const val ACTION_PROBE = "com.rendavo.mobile.capture.PROBE"

    /**
     * These are the intent extra keys read by sessionParameters and the command lifecycle.
     */
    const val EXTRA_MODE = "captureMode"

    const val EXTRA_API_BASE_URL = "apiBaseUrl"

    const val EXTRA_AUTH_TOKEN = "authToken"

    const val EXTRA_SESSION_ID = "sessionId"

    const val EXTRA_COMMAND_ID = "commandId"

    const val EXTRA_SONIOX_CONFIG_JSON = "sonioxConfigJson"

    const val EXTRA_OVERLAY_TRANSLATION_CONFIG_JSON = "overlayTranslationConfigJson"

    /**
     * The first seven reasons pass through normalizeStopReason unchanged. The two hyphenated ones
     * are used when a foreground start is rejected.
     */
    const val REASON_USER = "stopped_by_user"

    const val REASON_INACTIVITY = "inactivity"

    const val REASON_BILLING = "billing"

    const val REASON_BALANCE_DEPLETED = "balance_depleted"

    const val REASON_MAX_DURATION = "max_duration"

    const val REASON_PROJECTION_STOPPED = "projection_stopped"

    const val REASON_PAUSED = "paused"

    const val REASON_CONFIGURATION_INVALID = "configuration-invalid"

    const val REASON_FOREGROUND_FAILED = "foreground-service-failed"

}

/**
 * Returns null if the mode is unknown, if the base URL, token or session id is missing or blank,
 * if the Soniox config fails sanitising, or if OverlayTranslationConfig.parse returns null.
 */
fun sessionParameters(intent: Intent): SessionParameters? {
    val mode = CaptureMode.from(intent.getStringExtra(CaptureServiceContract.EXTRA_MODE)) ?: return null
    val apiBaseUrl = intent.getStringExtra(CaptureServiceContract.EXTRA_API_BASE_URL)
        ?.takeIf { it.isNotBlank() } ?: return null
    val authToken = intent.getStringExtra(CaptureServiceContract.EXTRA_AUTH_TOKEN)
        ?.takeIf { it.isNotBlank() } ?: return null
    val sessionId = intent.getStringExtra(CaptureServiceContract.EXTRA_SESSION_ID)
        ?.takeIf { it.isNotBlank() } ?: return null
    val sonioxConfigJson = sanitizeConfig(intent.getStringExtra(CaptureServiceContract.EXTRA_SONIOX_CONFIG_JSON))
        ?: return null
    val overlayTranslationConfigJson =
        intent.getStringExtra(CaptureServiceContract.EXTRA_OVERLAY_TRANSLATION_CONFIG_JSON)
    if (OverlayTranslationConfig.parse(overlayTranslationConfigJson) == null) return null
    return SessionParameters(
        mode,
        apiBaseUrl,
        authToken,
        sessionId,
        sonioxConfigJson,
        overlayTranslationConfigJson ?: "",
    )
}

/**
 * A null or blank config and any exception from sanitize all give null, which sessionParameters
 * treats as invalid.
 */
fun sanitizeConfig(rawConfig: String?): String? {
    if (rawConfig.isNullOrBlank()) return null
    return try {
        SonioxSessionConfig.sanitize(rawConfig)
    } catch (error: Exception) {
        null
    }
}

// Unknown or missing stop reasons are reported as billing stops.
fun normalizeStopReason(reason: String?): String {
    if (reason == null) return CaptureServiceContract.REASON_BILLING
    // For example, "paused" comes back as "paused" and "timeout" becomes "billing".
    return when (reason) {
        CaptureServiceContract.REASON_INACTIVITY,
        CaptureServiceContract.REASON_USER,
        CaptureServiceContract.REASON_BALANCE_DEPLETED,
        CaptureServiceContract.REASON_PROJECTION_STOPPED,
        CaptureServiceContract.REASON_MAX_DURATION,
        CaptureServiceContract.REASON_PAUSED,
        CaptureServiceContract.REASON_BILLING -> reason
        else -> CaptureServiceContract.REASON_BILLING
    }
}

/**
 * Requires a non-null active session equal to the result's session, and a non-blank segment and
 * translation. For example, active "s1", result "s1" and segment "" give false.
 */
fun shouldApplyOverlayTranslation(
    activeSessionId: String?,
    resultSessionId: String?,
    segmentId: String?,
    translation: String?,
): Boolean =
    activeSessionId != null &&
        activeSessionId == resultSessionId &&
        !segmentId.isNullOrBlank() &&
        !translation.isNullOrBlank()

/**
 * A null active session never matches, even when the requested id is also null.
 */
fun shouldClearOverlayCaptions(activeSessionId: String?, requestedSessionId: String?): Boolean =
    activeSessionId != null && activeSessionId == requestedSessionId

/**
 * The audio start and end are always null. The processed-audio totals come from the given
 * snapshot.
 */
fun overlayTranslationEventValues(
    segmentId: String,
    translation: String,
    snapshot: CaptureSnapshot,
): Map<String, Any?> = mapOf(
    "text" to translation,
    "sourceSegmentId" to segmentId,
    "audioStartMs" to null,
    "audioEndMs" to null,
    "finalAudioProcessedMs" to snapshot.finalAudioProcessedMs,
    "totalAudioProcessedMs" to snapshot.totalAudioProcessedMs,
)

/**
 * A null activeCaptureId never equals the non-null callback id. A terminal runtime phase rejects
 * callbacks that arrive after the capture ended.
 */
fun shouldHandleBillingCallback(
    activeCaptureId: String?,
    runtimeSnapshot: CaptureSnapshot,
    activeSessionId: String?,
    callbackCaptureId: String,
    callbackSessionId: String,
): Boolean =
    activeCaptureId == callbackCaptureId &&
        runtimeSnapshot.captureId == callbackCaptureId &&
        !runtimeSnapshot.phase.isTerminal &&
        activeSessionId == callbackSessionId

/**
 * Only the connecting, running and reconnecting phases allow translation requests.
 */
fun canRequestOverlayTranslation(phase: CapturePhase): Boolean =
    phase == CapturePhase.CONNECTING || phase == CapturePhase.RUNNING || phase == CapturePhase.RECONNECTING

// Only a capture still in PREPARED is ended here; otherwise the current snapshot is returned unchanged.
fun transitionToEnded(
    captureId: String,
    reason: String,
    errorCode: String,
    errorMessage: String,
): CaptureSnapshot {
    if (CaptureRuntime.snapshot().phase != CapturePhase.PREPARED) {
        return CaptureRuntime.snapshot()
    }
    // The sessionId is left out, so CaptureRuntime.transition fills it from the current snapshot.
    return CaptureRuntime.transition(
        captureId,
        CapturePhase.ENDED,
        reason = reason,
        errorCode = errorCode,
        errorMessage = errorMessage,
    )
}

/**
 * On API 33 and above this uses the typed overload. Below that it uses the deprecated untyped
 * call, with T inferred from the reified type.
 */
inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(name, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(name)
    }
