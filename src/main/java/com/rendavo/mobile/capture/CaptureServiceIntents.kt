/*
 * Builds explicit intents aimed at CaptureService, one builder per command, and hands each to the
 * platform to start or signal the service. Every builder begins with baseIntent, so every intent
 * carries an action string and the caller's command id, and then adds only that command's
 * arguments under the shared extra keys. Only probe uses startForegroundService; the others use
 * startService.
 */
package com.rendavo.mobile.capture

import android.content.Context
import android.content.Intent
import com.rendavo.mobile.CaptureMode

/**
 * Each action string names one command, and the receiving side tells commands apart by the intent
 * action.
 */
const val ACTION_PROBE = "com.rendavo.mobile.capture.PROBE"

const val ACTION_START = "com.rendavo.mobile.capture.START"

const val ACTION_PAUSE = "com.rendavo.mobile.capture.PAUSE"

const val ACTION_RESUME = "com.rendavo.mobile.capture.RESUME"

const val ACTION_SET_OVERLAY_ENABLED = "com.rendavo.mobile.capture.SET_OVERLAY_ENABLED"

const val ACTION_STOP = "com.rendavo.mobile.capture.STOP"

const val ACTION_REFRESH_CONFIG = "com.rendavo.mobile.capture.REFRESH_CONFIG"

const val ACTION_APPLY_OVERLAY_TRANSLATION = "com.rendavo.mobile.capture.APPLY_OVERLAY_TRANSLATION"

const val ACTION_FAIL_OVERLAY_TRANSLATION = "com.rendavo.mobile.capture.FAIL_OVERLAY_TRANSLATION"

const val ACTION_CLEAR_OVERLAY_CAPTIONS = "com.rendavo.mobile.capture.CLEAR_OVERLAY_CAPTIONS"

/**
 * Keys for the extras; baseIntent puts EXTRA_COMMAND_ID on every intent, while the other keys
 * appear only on the commands that add them.
 */
const val EXTRA_COMMAND_ID = "commandId"

const val EXTRA_CAPTURE_ID = "captureId"

const val EXTRA_CAPTURE_MODE = "captureMode"

const val EXTRA_RESULT_CODE = "resultCode"

const val EXTRA_RESULT_DATA = "resultData"

const val EXTRA_API_BASE_URL = "apiBaseUrl"

const val EXTRA_AUTH_TOKEN = "authToken"

const val EXTRA_SESSION_ID = "sessionId"

const val EXTRA_SONIOX_CONFIG_JSON = "sonioxConfigJson"

const val EXTRA_OVERLAY_TRANSLATION_CONFIG_JSON = "overlayTranslationConfigJson"

const val EXTRA_OVERLAY_ENABLED = "overlayEnabled"

const val EXTRA_STOP_REASON = "stopReason"

const val EXTRA_REQUEST_ID = "requestId"

const val EXTRA_SEGMENT_ID = "segmentId"

const val EXTRA_SEGMENT_IDS = "segmentIds"

const val EXTRA_TRANSLATION = "translation"

object CaptureServiceIntents {
    /**
     * Probe goes through startForegroundService, which on Android obliges the started service to
     * call startForeground promptly or be stopped by the system; every other command here uses
     * startService.
     */
    fun probe(
        context: Context,
        commandId: String,
        captureId: String,
        mode: CaptureMode,
        resultCode: Int?,
        resultData: Intent?,
    ) {
        val intent = baseIntent(context, ACTION_PROBE, commandId)
            .putExtra(EXTRA_CAPTURE_ID, captureId)
            .putExtra(EXTRA_CAPTURE_MODE, mode.value)
        // Null result values are left out rather than stored, so the receiver sees them as
        // missing; for example a null resultCode produces no EXTRA_RESULT_CODE at all.
        if (resultCode != null) intent.putExtra(EXTRA_RESULT_CODE, resultCode)
        if (resultData != null) intent.putExtra(EXTRA_RESULT_DATA, resultData)
        context.startForegroundService(intent)
    }

    /**
     * Start carries the whole session setup: endpoint, auth token, session id and two JSON
     * configuration strings. The mode is stored as mode.value, not as the enum itself.
     */
    fun start(
        context: Context,
        commandId: String,
        mode: CaptureMode,
        apiBaseUrl: String,
        authToken: String,
        sessionId: String,
        configJson: String,
        overlayTranslationConfigJson: String,
    ) {
        context.startService(
            baseIntent(context, ACTION_START, commandId)
                .putExtra(EXTRA_CAPTURE_MODE, mode.value)
                .putExtra(EXTRA_API_BASE_URL, apiBaseUrl)
                .putExtra(EXTRA_AUTH_TOKEN, authToken)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_SONIOX_CONFIG_JSON, configJson)
                .putExtra(EXTRA_OVERLAY_TRANSLATION_CONFIG_JSON, overlayTranslationConfigJson),
        )
    }

    fun pause(context: Context, commandId: String) {
        context.startService(baseIntent(context, ACTION_PAUSE, commandId))
    }

    fun resume(context: Context, commandId: String) {
        context.startService(baseIntent(context, ACTION_RESUME, commandId))
    }

    fun setOverlayEnabled(context: Context, commandId: String, enabled: Boolean) {
        context.startService(
            baseIntent(context, ACTION_SET_OVERLAY_ENABLED, commandId)
                .putExtra(EXTRA_OVERLAY_ENABLED, enabled),
        )
    }

    fun stop(context: Context, commandId: String, reason: String) {
        context.startService(
            baseIntent(context, ACTION_STOP, commandId).putExtra(EXTRA_STOP_REASON, reason),
        )
    }

    /**
     * Only the JSON passed here is sent, under the same key that start uses for configJson.
     */
    fun refreshConfig(context: Context, commandId: String, configJson: String) {
        context.startService(
            baseIntent(context, ACTION_REFRESH_CONFIG, commandId)
                .putExtra(EXTRA_SONIOX_CONFIG_JSON, configJson),
        )
    }

    fun applyOverlayTranslation(
        context: Context,
        commandId: String,
        sessionId: String,
        requestId: String?,
        segmentId: String,
        translation: String,
    ) {
        val intent = baseIntent(context, ACTION_APPLY_OVERLAY_TRANSLATION, commandId)
            .putExtra(EXTRA_SESSION_ID, sessionId)
            .putExtra(EXTRA_SEGMENT_ID, segmentId)
            .putExtra(EXTRA_TRANSLATION, translation)
        // requestId is optional here, but failOverlayTranslation always sends it.
        if (requestId != null) intent.putExtra(EXTRA_REQUEST_ID, requestId)
        context.startService(intent)
    }

    fun failOverlayTranslation(
        context: Context,
        commandId: String,
        sessionId: String,
        requestId: String,
        segmentId: String,
    ) {
        context.startService(
            baseIntent(context, ACTION_FAIL_OVERLAY_TRANSLATION, commandId)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putExtra(EXTRA_REQUEST_ID, requestId)
                .putExtra(EXTRA_SEGMENT_ID, segmentId),
        )
    }

    fun clearOverlayCaptions(
        context: Context,
        commandId: String,
        sessionId: String,
        segmentIds: Collection<String>,
    ) {
        context.startService(
            baseIntent(context, ACTION_CLEAR_OVERLAY_CAPTIONS, commandId)
                .putExtra(EXTRA_SESSION_ID, sessionId)
                .putStringArrayListExtra(EXTRA_SEGMENT_IDS, ArrayList(segmentIds)),
        )
    }

    /**
     * Naming CaptureService's class makes the intent explicit, so it reaches only that component
     * regardless of the action string.
     */
    private fun baseIntent(context: Context, actionValue: String, commandId: String): Intent =
        Intent(context, CaptureService::class.java)
            .setAction(actionValue)
            .putExtra(EXTRA_COMMAND_ID, commandId)
}
