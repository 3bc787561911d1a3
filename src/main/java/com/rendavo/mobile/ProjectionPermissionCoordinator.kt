/*
 * Prepares an Android capture for React Native by reserving a new capture id in CaptureRuntime,
 * asking for microphone permission if it is missing, and, when the mode's plan calls for media
 * projection, launching the system screen-capture consent. The consent result comes back through
 * an activity event listener. A single pending request, guarded by permissionLock, carries the
 * promise across these callbacks, and whichever path finishes takes it out so only one can resolve
 * it. Granted results are kept in a PreparedProjectionStore, and validCapture later turns a fresh
 * entry whose mode matches the runtime into a grant. attach must run before projection results can
 * arrive, and invalidate removes the listener and ends a prepared capture.
 */
package com.rendavo.mobile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.rendavo.mobile.capture.CaptureBridgeResult
import com.rendavo.mobile.capture.CapturePhase
import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.mobile.capture.CaptureServiceContract
import com.rendavo.mobile.capture.CaptureServiceIntents
import com.rendavo.mobile.capture.CaptureSnapshot

import java.util.UUID

/**
 * The default store is built with PREPARED_PROJECTION_MAX_AGE_MS and SystemClock.elapsedRealtime,
 * a clock that keeps counting through deep sleep and ignores wall-clock changes.
 */
internal class ProjectionPermissionCoordinator(
    private val reactContext: ReactApplicationContext,
    private val projectionStore: PreparedProjectionStore<PreparedCapturePermission> =
        PreparedProjectionStore(PREPARED_PROJECTION_MAX_AGE_MS, SystemClock::elapsedRealtime)
) {
    /**
     * Holds the one in-flight request, or null when none. It is read and written only under
     * permissionLock.
     */
    private var pendingPermission: PermissionRequest? = null
    private val permissionLock = Any()

    private val activityEventListener: ActivityEventListener =
        object : BaseActivityEventListener() {
            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                // Only the projection consent result is handled here, and other activity results
                // are ignored.
                if (requestCode == REQUEST_MEDIA_PROJECTION) {
                    handleProjectionResult(resultCode, data)
                }
            }
        }

    fun attach() {
        reactContext.addActivityEventListener(activityEventListener)
    }

    /**
     * Returns a grant only when the store holds an entry, the runtime has a capture id, both modes
     * equal the requested mode and the entry has not expired. The result code is kept only for
     * modes that require projection. For example, an entry prepared for a mode whose
     * requiresProjection is false yields a grant with a null result code.
     */
    fun validCapture(mode: CaptureMode): PreparedCaptureGrant? {
        val prepared = projectionStore.current()
        val snapshot = CaptureRuntime.snapshot()
        if (prepared != null &&
            snapshot.captureId != null &&
            snapshot.mode == mode &&
            prepared.data.mode == mode &&
            !projectionStore.isExpired()
        ) {
            return PreparedCaptureGrant(
                captureId = snapshot.captureId,
                mode = mode,
                resultCode = prepared.resultCode.takeIf { mode.requiresProjection },
                data = prepared.data.data
            )
        }

        // A failed check ends the capture only if it is still PREPARED, so a running capture is
        // untouched. The store is then cleared so a stale grant cannot be reused.
        snapshot.captureId?.let { id -> transitionPreparedToEnded(id, "permission_expired") }
        projectionStore.clear()
        return null
    }

    fun clearPreparedCapture() {
        projectionStore.clear()
    }

    /**
     * Returns false when nothing prepared is held, so the caller must stop the capture some other
     * way. Otherwise the capture moves through STOPPING to ENDED with the user reason.
     */
    fun stopPreparedCapture(snapshot: CaptureSnapshot): Boolean {
        if (snapshot.phase != CapturePhase.PREPARED || projectionStore.current() == null) {
            return false
        }
        projectionStore.clear()
        snapshot.captureId?.let { id ->
            CaptureRuntime.transition(id, CapturePhase.STOPPING)
            CaptureRuntime.transition(id, CapturePhase.ENDED, reason = CaptureServiceContract.REASON_USER)
        }
        return true
    }

    fun invalidate() {
        // The pending request is taken first so no later permission or activity callback can
        // resolve its promise.
        val pending = takePendingPermission()
        val snapshot = CaptureRuntime.snapshot()
        // The snapshot is checked before the store is cleared because invalidatePreparedCapture
        // decides its path by whether the store still holds a grant.
        if (snapshot.phase == CapturePhase.PREPARED) {
            invalidatePreparedCapture(snapshot.captureId)
        }
        projectionStore.clear()
        reactContext.removeActivityEventListener(activityEventListener)
        // The promise is resolved with a denial result, not rejected, and gets a fresh snapshot
        // taken after teardown.
        pending?.promise?.resolve(
            CaptureBridgeResult.permissionDenied(
                snapshot = CaptureRuntime.snapshot(),
                reason = "unavailable",
                message = "Android capture was closed."
            )
        )
    }

    fun prepare(activity: Activity, mode: CaptureMode, promise: Promise) {
        synchronized(permissionLock) {
            // A second prepare while a prompt is open gets a denial result instead of replacing
            // the pending request.
            if (pendingPermission != null) {
                resolvePermissionDenied(
                    promise,
                    reason = "permission-request-active",
                    message = "Audio permission is already open. Complete or close the Android prompt."
                )
                return
            }
        }
        beginPermissionRequest(activity, mode, promise)
    }

    private fun beginPermissionRequest(activity: Activity, mode: CaptureMode, promise: Promise) {
        val snapshot = CaptureRuntime.snapshot()
        // A new capture may be prepared only from a terminal phase.
        if (!snapshot.phase.isTerminal) {
            resolvePermissionDenied(
                promise,
                reason = "unavailable",
                message = "Stop the active capture before preparing another."
            )
            return
        }
        // Each attempt gets a fresh id, so late callbacks from an older attempt can be matched by
        // id and ignored.
        val captureId = UUID.randomUUID().toString()
        CaptureRuntime.prepare(captureId, mode)
        val request = PermissionRequest(captureId, mode, promise)
        synchronized(permissionLock) { pendingPermission = request }
        // Drops any earlier grant so it cannot pair with the new capture id.
        projectionStore.clear()
        // With microphone access already granted, the prompt is skipped.
        if (hasRecordAudioPermission()) {
            continuePermissionRequest(activity, mode)
            return
        }
        requestRecordAudioPermission(activity, captureId, mode)
    }

    private fun requestRecordAudioPermission(activity: Activity, captureId: String, mode: CaptureMode) {
        // Runtime permission prompts need React's PermissionAwareActivity, and without one the
        // request ends as denied.
        val permissionHandler = activity as? PermissionAwareActivity
        if (permissionHandler == null) {
            finishPermissionDenied(
                captureId,
                reason = "unavailable",
                message = "Audio sharing is unavailable. Restart Interpreter and try again."
            )
            return
        }
        permissionHandler.requestPermissions(
            arrayOf(Manifest.permission.RECORD_AUDIO),
            REQUEST_RECORD_AUDIO,
            permissionListener(activity, captureId, mode)
        )
    }

    /**
     * The listener returns true to mark the request as consumed. An empty grantResults array makes
     * firstOrNull return null, which counts as denied.
     */
    private fun permissionListener(
        activity: Activity,
        captureId: String,
        mode: CaptureMode
    ) = PermissionListener { requestCode, _, grantResults ->
        if (requestCode != REQUEST_RECORD_AUDIO) {
            false
        } else {
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (granted) {
                continuePermissionRequest(activity, mode)
            } else {
                finishPermissionDenied(
                    captureId,
                    reason = "audio-permission-denied",
                    message = "Microphone access is required. Allow it in Android Settings, then try again."
                )
            }
            true
        }
    }

    private fun continuePermissionRequest(activity: Activity, mode: CaptureMode) {
        // When the plan for this mode does not call for media projection, microphone access alone
        // completes the request.
        if (!capturePermissionPlan(mode).mediaProjection) {
            finishMicrophonePermission(mode)
            return
        }
        startProjectionPermission(activity)
    }

    private fun finishMicrophonePermission(mode: CaptureMode) {
        // Takes the pending request only if it has this mode, so a late grant for a replaced
        // request leaves the newer request pending.
        val pending = takePendingPermission { it.mode == mode } ?: return
        // Stores result code 0 with no Intent, so validCapture can still find an entry for modes
        // without projection.
        projectionStore.save(NO_PROJECTION_RESULT_CODE, PreparedCapturePermission(mode, null))
        pending.promise.resolve(CaptureBridgeResult.permissionGranted(CaptureRuntime.snapshot()))
    }

    private fun startProjectionPermission(activity: Activity) {
        val manager =
            reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // The consent screen reports back through onActivityResult with REQUEST_MEDIA_PROJECTION,
        // which routes to handleProjectionResult.
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION)
    }

    private fun handleProjectionResult(resultCode: Int, data: Intent?) {
        // If invalidate already took the request, the result is dropped.
        val pending = takePendingPermission() ?: return
        // A result other than RESULT_OK, or one with no data, counts as cancellation.
        if (resultCode != Activity.RESULT_OK || data == null) {
            transitionPreparedToEnded(pending.captureId, "projection_cancelled")
            CaptureEventEmitter.emit("projectionCancelled", pending.captureId)
            pending.promise.resolve(
                CaptureBridgeResult.permissionDenied(
                    snapshot = CaptureRuntime.snapshot(),
                    reason = "capture-permission-cancelled",
                    message = "Audio sharing was cancelled. Start the session again and allow audio access."
                )
            )
            return
        }
        projectionStore.save(
            resultCode,
            PreparedCapturePermission(pending.mode, Intent(data))
        )
        CaptureEventEmitter.emit("projectionGranted", pending.captureId)
        pending.promise.resolve(CaptureBridgeResult.permissionGranted(CaptureRuntime.snapshot()))
    }

    private fun finishPermissionDenied(captureId: String, reason: String, message: String) {
        // Matching by capture id stops a denial from an older attempt from resolving a newer
        // request.
        val pending = takePendingPermission { it.captureId == captureId } ?: return
        transitionPreparedToEnded(captureId, reason)
        pending.promise.resolve(
            CaptureBridgeResult.permissionDenied(
                snapshot = CaptureRuntime.snapshot(),
                reason = reason,
                message = message
            )
        )
    }

    private fun hasRecordAudioPermission(): Boolean =
        ContextCompat.checkSelfPermission(reactContext, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Atomically returns and clears the pending request when it matches. A request that does not
     * match is left pending and null is returned.
     */
    private fun takePendingPermission(matches: (PermissionRequest) -> Boolean = { true }): PermissionRequest? =
        synchronized(permissionLock) {
            pendingPermission?.takeIf(matches)?.also { pendingPermission = null }
        }

    private fun invalidatePreparedCapture(captureId: String?) {
        // With a stored grant and a known id, only the runtime state needs ending. Otherwise a
        // stop command with a fresh command id goes to the capture service.
        if (projectionStore.current() != null && captureId != null) {
            transitionPreparedToEnded(captureId, "bridge_invalidated")
            return
        }
        CaptureServiceIntents.stop(
            context = reactContext,
            commandId = UUID.randomUUID().toString(),
            reason = "bridge_invalidated"
        )
    }

    private fun resolvePermissionDenied(promise: Promise, reason: String, message: String) {
        promise.resolve(
            CaptureBridgeResult.permissionDenied(
                snapshot = CaptureRuntime.snapshot(),
                reason = reason,
                message = message
            )
        )
    }

    private fun transitionPreparedToEnded(captureId: String, reason: String) {
        val snapshot = CaptureRuntime.snapshot()
        // Acts only on the current capture and only while it is PREPARED, so repeated or late
        // calls do nothing.
        if (snapshot.captureId != captureId || snapshot.phase != CapturePhase.PREPARED) return
        CaptureRuntime.transition(captureId, CapturePhase.ENDED, reason = reason)
    }

    private data class PermissionRequest(
        val captureId: String,
        val mode: CaptureMode,
        val promise: Promise
    )

    private companion object {
        /**
         * Saved as the result code when no projection consent was needed.
         */
        const val NO_PROJECTION_RESULT_CODE = 0
        const val PREPARED_PROJECTION_MAX_AGE_MS = 120_000L
        /**
         * The two distinct request codes keep projection results and microphone results from being
         * mistaken for each other.
         */
        const val REQUEST_MEDIA_PROJECTION = 4711
        const val REQUEST_RECORD_AUDIO = 4712
    }
}
