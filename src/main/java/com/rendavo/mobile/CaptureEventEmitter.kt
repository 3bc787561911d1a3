/*
 * Sends capture events to JavaScript through React Native's device event emitter, and queues
 * overlay translation requests for repeated delivery on the main thread. A runnable posted to a
 * main-looper handler emits the due requests. It then posts itself again after 250 ms while the
 * queue still reports pending entries. A flag keeps only one run scheduled at a time. Events are
 * dropped while no React context is attached, or when the capture runtime gives no event for the
 * capture id.
 */
package com.rendavo.mobile

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.rendavo.mobile.capture.CaptureRuntime
import java.lang.ref.WeakReference

object CaptureEventEmitter {
    private const val CAPTURE_EVENT_NAME = "RendavoCaptureEvent"
    private const val DELIVERY_POLL_MS = 250L
    private var reactContextRef: WeakReference<ReactApplicationContext>? = null
    private val deliveryHandler = Handler(Looper.getMainLooper())
    private val overlayDeliveries = OverlayTranslationDeliveryQueue()
    /**
     * True while a delivery run is posted but has not yet run; it stops duplicate runs from
     * stacking up.
     */
    private var deliveryScheduled = false

    private val deliverPendingOverlayRequests = object : Runnable {
        override fun run() {
            // Cleared first so the reschedule at the end of the run can post again.
            deliveryScheduled = false
            val now = System.currentTimeMillis()
            overlayDeliveries.takeDue(now).forEach { delivery ->
                emit(
                    type = "overlayTranslateRequested",
                    captureId = delivery.captureId,
                    values = mapOf(
                        "sessionId" to delivery.sessionId,
                        "requestId" to delivery.requestId,
                        "segmentId" to delivery.segmentId,
                    ),
                )
            }
            scheduleDeliveryIfNeeded()
        }
    }

    fun attach(reactContext: ReactApplicationContext) {
        reactContextRef = WeakReference(reactContext)
        // Posts a run at once, so requests queued before any context was attached go out now.
        scheduleDeliveryIfNeeded(immediate = true)
    }

    fun requestOverlayTranslation(
        captureId: String,
        sessionId: String,
        requestId: String,
        segmentId: String,
    ): Boolean {
        val enqueued = overlayDeliveries.enqueue(
            captureId = captureId,
            sessionId = sessionId,
            requestId = requestId,
            segmentId = segmentId,
            nowMs = System.currentTimeMillis(),
        )
        // A newly accepted request is sent right away instead of waiting one poll interval.
        if (enqueued) scheduleDeliveryIfNeeded(immediate = true)
        return enqueued
    }

    fun acknowledgeOverlayTranslation(sessionId: String, requestId: String): Boolean =
        overlayDeliveries.acknowledge(sessionId, requestId)

    fun cancelOverlayTranslations(sessionId: String) {
        overlayDeliveries.cancelSession(sessionId)
    }

    fun clearOverlayTranslations() {
        overlayDeliveries.clear()
    }

    fun emit(type: String, captureId: String, values: Map<String, Any?> = emptyMap()) {
        val context = reactContextRef?.get() ?: return
        // Each emitted event takes its capture id, sequence and session from the runtime; a null
        // result means nothing is sent.
        val event = CaptureRuntime.nextEvent(captureId) ?: return
        val payload = WritableNativeMap()
        payload.putString("type", type)
        payload.putString("captureId", event.captureId)
        payload.putDouble("sequence", event.sequence.toDouble())
        // A sessionId passed in values overrides the runtime's value, which is added only when the
        // key is absent.
        if (!values.containsKey("sessionId")) payload.putNullableString("sessionId", event.sessionId)

        // Numbers become doubles (Int 3 becomes 3.0); values of any other type are skipped without
        // error.
        values.forEach { (name, value) ->
            when (value) {
                is String -> payload.putString(name, value)
                is Number -> payload.putDouble(name, value.toDouble())
                is Boolean -> payload.putBoolean(name, value)
                null -> payload.putNull(name)
            }
        }

        context.runOnUiQueueThread {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(CAPTURE_EVENT_NAME, payload)
        }
    }

    private fun WritableNativeMap.putNullableString(name: String, value: String?) {
        if (value == null) putNull(name) else putString(name, value)
    }

    @Synchronized
    private fun scheduleDeliveryIfNeeded(immediate: Boolean = false) {
        if (!overlayDeliveries.hasPending() || deliveryScheduled) return
        deliveryScheduled = true
        deliveryHandler.postDelayed(
            deliverPendingOverlayRequests,
            if (immediate) 0L else DELIVERY_POLL_MS,
        )
    }
}
