/*
 * Keeps overlay state and host visibility in step: each public call updates the shared
 * CaptureOverlayState on the caller's thread, takes a snapshot, then queues attach, render or
 * detach work on the dispatcher. Three atomic flags decide visibility, and each queued operation
 * reads them when it runs, not when it was queued. Host translate taps go through
 * requestTranslation into beginTranslation, which marks and renders the segment and schedules an
 * expiry check. A RuntimeException from the host while attaching or rendering turns capture off
 * and detaches the overlay until show is called again.
 */
package com.rendavo.mobile.overlay

import android.content.Context
import com.rendavo.mobile.soniox.SonioxTextUpdate
import java.util.concurrent.atomic.AtomicBoolean

private const val DEFAULT_TRANSLATION_TIMEOUT_MILLIS = 30_000L

/**
 * Coordinates overlay visibility and incremental state.
 * All overlay attach/detach/render work goes through [dispatcher].
 */
class CaptureOverlayController(
    private val host: CaptureOverlayHost,
    private val dispatcher: CaptureOverlayDispatcher,
    private val state: CaptureOverlayState = CaptureOverlayState(),
    initiallyEnabled: Boolean = true,
    private val onTranslateRequested: (CaptureOverlayTranslationSource) -> Unit = {},
    private val scheduler: CaptureOverlayScheduler = MainThreadCaptureOverlayScheduler,
    private val clock: CaptureOverlayClock = ElapsedRealtimeCaptureOverlayClock,
    private val translationTimeoutMillis: Long = DEFAULT_TRANSLATION_TIMEOUT_MILLIS,
) {
    // Builds the Android host and main-thread dispatcher and reads the starting enabled flag from
    // stored preferences.
    constructor(context: Context) : this(
        host = AndroidCaptureOverlayHost(context),
        dispatcher = MainThreadCaptureOverlayDispatcher(),
        initiallyEnabled = CaptureOverlayPreferences.isEnabled(context),
    )

    constructor(context: Context, onTranslateRequested: (CaptureOverlayTranslationSource) -> Unit) : this(
        host = AndroidCaptureOverlayHost(context),
        dispatcher = MainThreadCaptureOverlayDispatcher(),
        initiallyEnabled = CaptureOverlayPreferences.isEnabled(context),
        onTranslateRequested = onTranslateRequested,
    )

    // Rejects a zero or negative timeout, then routes the host's translate taps to
    // requestTranslation.
    init {
        require(translationTimeoutMillis > 0) { "Translation timeout must be positive." }
        host.setOnTranslateRequested(::requestTranslation)
    }

    private val captureActive = AtomicBoolean(false)
    private val interpreterVisible = AtomicBoolean(false)
    private val userEnabled = AtomicBoolean(initiallyEnabled)

    fun show() {
        captureActive.set(true)
        val snapshot = state.snapshot()
        dispatcher.dispatch { reconcile(snapshot) }
    }

    fun setInterpreterVisible(visible: Boolean) {
        interpreterVisible.set(visible)
        val snapshot = state.snapshot()
        dispatcher.dispatch { reconcile(snapshot) }
    }

    fun setUserEnabled(enabled: Boolean) {
        userEnabled.set(enabled)
        val snapshot = state.snapshot()
        dispatcher.dispatch { reconcile(snapshot) }
    }

    // An empty batch leaves state untouched and queues no work.
    fun update(updates: List<SonioxTextUpdate>) {
        if (updates.isEmpty()) return
        val snapshot = state.reduce(updates)
        dispatcher.dispatch {
            if (shouldShow()) {
                renderSafely(snapshot)
            }
        }
    }

    fun applyTranslation(segmentId: String, translation: String) {
        val snapshot = state.applyTranslation(segmentId, translation) ?: return
        dispatcher.dispatch {
            if (shouldShow()) {
                renderSafely(snapshot)
            }
        }
    }

    fun applyTranslation(source: CaptureOverlayTranslationSource, translation: String): Boolean {
        val snapshot = state.applyTranslation(source, translation) ?: return false
        renderWhenVisible(snapshot)
        return true
    }

    // Returns false without rendering or scheduling when the state refuses. Otherwise the timeout
    // passes the same segment id and requestedAt to expireTranslation. With the default timeout, a
    // request at 1_000 ms is checked at about 31_000 ms. A null result means nothing is rendered.
    fun beginTranslation(segmentId: String): Boolean {
        val requestedAt = clock.nowMillis()
        val snapshot = state.beginTranslation(segmentId, requestedAt) ?: return false
        renderWhenVisible(snapshot)
        scheduler.schedule(translationTimeoutMillis) {
            val timedOut = state.expireTranslation(segmentId, requestedAt)
                ?: return@schedule
            renderWhenVisible(timedOut)
        }
        return true
    }

    fun failTranslation(segmentId: String) {
        val snapshot = state.failTranslation(segmentId) ?: return
        renderWhenVisible(snapshot)
    }

    fun reset() {
        val snapshot = state.reset()
        dispatcher.dispatch {
            if (shouldShow()) {
                renderSafely(snapshot)
            }
        }
    }

    fun clear(segmentIds: Collection<String>) {
        renderWhenVisible(state.clear(segmentIds))
    }

    // Clearing the flag first makes queued renders that run after this call skip drawing; the
    // detach is queued whatever the other flags are.
    fun hide() {
        captureActive.set(false)
        dispatcher.dispatch(::detachSafely)
    }

    // Detaches when the overlay should not show; otherwise attaches and renders, unless the host
    // cannot show yet, in which case a later call must retry.
    private fun reconcile(snapshot: CaptureOverlaySnapshot) {
        if (!shouldShow()) {
            detachSafely()
            return
        }
        try {
            // Defer attaching until the host is able to show the overlay.
            if (!host.canShow()) {
                return
            }
            host.attach(snapshot)
            host.render(snapshot)
        } catch (_: RuntimeException) {
            // A host failure turns capture off, so later updates stay hidden until show is called
            // again.
            captureActive.set(false)
            detachSafely()
        }
    }

    private fun renderSafely(snapshot: CaptureOverlaySnapshot) {
        try {
            if (!host.canShow()) {
                return
            }
            host.attach(snapshot)
            host.render(snapshot)
        } catch (_: RuntimeException) {
            captureActive.set(false)
            detachSafely()
        }
    }

    // Visible only while capture is active, the user has it enabled and the interpreter is not
    // visible.
    private fun shouldShow(): Boolean =
        captureActive.get() && userEnabled.get() && !interpreterVisible.get()

    // Looks up the source before beginning and calls onTranslateRequested only if both succeed, so
    // a missing segment or a refused begin never reaches the callback.
    private fun requestTranslation(segmentId: String) {
        val source = state.translationSource(segmentId) ?: return
        if (!beginTranslation(segmentId)) return
        onTranslateRequested(source)
    }

    private fun renderWhenVisible(snapshot: CaptureOverlaySnapshot) {
        dispatcher.dispatch {
            if (shouldShow()) {
                renderSafely(snapshot)
            }
        }
    }

    // Swallows host detach failures so hide and the error paths never throw during cleanup.
    internal fun detachSafely() {
        try {
            host.detach()
        } catch (_: RuntimeException) {
            // Detach failures are ignored.
        }
    }
}
