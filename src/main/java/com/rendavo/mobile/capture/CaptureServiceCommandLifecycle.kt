/*
 * Turns each service start command into a call to one of the injected handlers. A null intent
 * requests cleanup. A probe must first bring the service to the foreground synchronously, using
 * the mode in the intent. If that fails, the command's ack is rejected and cleanup is requested,
 * and nothing is posted. Every other accepted intent is handed to post, which runs dispatch. Every
 * path returns START_NOT_STICKY.
 */
package com.rendavo.mobile.capture

import android.app.Service
import android.content.Intent
import com.rendavo.mobile.CaptureMode

internal class CaptureServiceCommandLifecycle(
    private val service: Service,
    private val foregroundNotifier: CaptureForegroundNotifier,
    private val commandAcks: CaptureCommandAcks,
    private val post: (() -> Unit) -> Unit,
    private val handleProbe: (Intent) -> Unit,
    private val handleStart: (Intent) -> Unit,
    private val handlePause: (Intent) -> Unit,
    private val handleResume: (Intent) -> Unit,
    private val handleStop: (Intent) -> Unit,
    private val handleRefreshConfig: (Intent) -> Unit,
    private val handleApplyOverlayTranslation: (Intent) -> Unit,
    private val handleFailOverlayTranslation: (Intent) -> Unit,
    private val handleClearOverlayCaptions: (Intent) -> Unit,
    private val handleSetOverlayEnabled: (Intent) -> Unit,
    private val requestServiceCleanup: () -> Unit,
) {
    fun onStartCommand(intent: Intent?): Int {
        if (intent == null) {
            requestServiceCleanup()
            return Service.START_NOT_STICKY
        }
        // Only PROBE intents start the foreground notification here. Other actions go straight to
        // post.
        if (intent.action == CaptureServiceContract.ACTION_PROBE && !startCaptureForeground(intent)) {
            return Service.START_NOT_STICKY
        }
        // Handler execution is passed to post rather than run inside onStartCommand.
        post { dispatch(intent) }
        return Service.START_NOT_STICKY
    }

    private fun startCaptureForeground(intent: Intent): Boolean {
        // A null from CaptureMode.from counts as an invalid audio source.
        val mode = CaptureMode.from(intent.getStringExtra(CaptureServiceContract.EXTRA_MODE))
        if (mode == null) {
            rejectForeground(
                intent,
                CaptureServiceContract.REASON_CONFIGURATION_INVALID,
                "The audio source is invalid.",
            )
            return false
        }
        return try {
            foregroundNotifier.start(mode)
            true
        } catch (error: RuntimeException) {
            rejectForeground(
                intent,
                CaptureServiceContract.REASON_FOREGROUND_FAILED,
                error.message,
            )
            false
        }
    }

    private fun rejectForeground(intent: Intent, reason: String, message: String?) {
        // The ack is rejected only when the intent carries a command id, but cleanup is requested
        // either way.
        intent.getStringExtra(CaptureServiceContract.EXTRA_COMMAND_ID)?.let {
            commandAcks.reject(it, reason, message)
        }
        requestServiceCleanup()
    }

    private fun dispatch(intent: Intent) {
        // Actions not listed here fall through and are ignored.
        when (intent.action) {
            CaptureServiceContract.ACTION_START -> handleStart(intent)
            CaptureServiceContract.ACTION_PAUSE -> handlePause(intent)
            CaptureServiceContract.ACTION_RESUME -> handleResume(intent)
            CaptureServiceContract.ACTION_STOP -> handleStop(intent)
            CaptureServiceContract.ACTION_REFRESH_REMOTE_CONFIG -> handleRefreshConfig(intent)
            CaptureServiceContract.ACTION_APPLY_OVERLAY_TRANSLATION -> handleApplyOverlayTranslation(intent)
            CaptureServiceContract.ACTION_FAIL_OVERLAY_TRANSLATION -> handleFailOverlayTranslation(intent)
            CaptureServiceContract.ACTION_CLEAR_OVERLAY_CAPTIONS -> handleClearOverlayCaptions(intent)
            CaptureServiceContract.ACTION_SET_OVERLAY_ENABLED -> handleSetOverlayEnabled(intent)
            CaptureServiceContract.ACTION_PROBE -> handleProbe(intent)
        }
    }
}
