/*
 * Tests prepareSession's permission flow through the bridge. It covers the stored audio-source
 * preference, the microphone prompt coming before screen-capture consent, and how a denial, a
 * cancellation and a grant are reported. prepare starts the call without awaiting it, so the test
 * can answer prompts before reading the reply. consentOpened compares the next activity started
 * for a result with the component of the platform's screen-capture intent.
 */
package com.rendavo.mobile

import android.media.projection.MediaProjectionManager
import com.rendavo.start.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrepareSessionTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())
    /**
     * A getter, so each use shadows the activity the host currently holds.
     */
    private val activity get() = shadowOf(host.activity.get())

    @After
    fun tearDown() = host.close()

    private fun prepare(mode: String) = host.call("AndroidCapture", "prepareSession", JSONObject().put("mode", mode))
    private fun result(reply: AppHost.Reply) = host.await(reply).value as Map<*, *>
    private fun call(method: String, vararg args: Any?) = host.await(host.call("AndroidCapture", method, *args))
    private fun consentOpened(): Boolean {
        // The component of the consent screen that MediaProjectionManager's capture intent
        // targets.
        val consent = host.app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component
        return activity.peekNextStartedActivityForResult()?.intent?.component == consent
    }
    /**
     * Returns values in key order, null for a missing key, so several fields compare as one list.
     */
    private fun Map<*, *>.pick(vararg keys: String) = keys.map { this[it] }

    @Test
    fun audioSourcePreferenceKeepsOnlyKnownModes() {
        // With nothing saved, the preference reads system.
        assertEquals("system", call("getCaptureAudioSource").value)
        assertNull(call("setCaptureAudioSource", "mic").code)
        // An unknown mode is refused and the saved mic stays in place.
        assertEquals("configuration-invalid", call("setCaptureAudioSource", "automatic").code)
        assertEquals("mic", call("getCaptureAudioSource").value)
    }

    @Test
    fun systemAudioAsksForTheMicrophoneFirstAndADenialEndsTheCapture() {
        assertEquals("unavailable", result(host.call("AndroidCapture", "prepareSession", JSONObject()))["reason"])
        val system = prepare("system")
        // System mode first asks for the microphone and does not open the consent screen yet.
        assertNotNull(activity.lastRequestedPermission)
        assertFalse(consentOpened())
        // A second prepare while the prompt is open is refused at once.
        assertEquals("permission-request-active", result(prepare("mic"))["reason"])
        host.answerMicrophone(false)
        assertEquals(listOf("denied", "audio-permission-denied", "ended"), result(system).pick("state", "reason", "nativeState"))
    }

    @Test
    fun prepareReportsGrantedAndCancelledConsentAndStopEndsThePreparedCapture() {
        // Both mode needs the microphone grant and then consent; cancelling the consent yields
        // capture-permission-cancelled and a projectionCancelled event with the same captureId.
        val both = prepare("both")
        host.answerMicrophone(true)
        host.answerScreenCapture(false)
        assertEquals("capture-permission-cancelled", result(both)["reason"])
        assertEquals(result(both)["captureId"], host.awaitEvent("projectionCancelled")["captureId"])

        // Consent is answered after the call starts and before its reply is awaited.
        val granted = result(prepare("system").also { host.answerScreenCapture(true) })
        assertEquals(listOf("granted", "system", "prepared"), granted.pick("state", "mode", "nativeState"))
        assertEquals(granted["captureId"], host.awaitEvent("projectionGranted")["captureId"])
        assertEquals(listOf("prepared", "system", granted["captureId"]), result(call("getSnapshot")).pick("state", "audioSource", "captureId"))
        assertEquals(listOf("prepared", "system"), result(call("getSessionState")).pick("state", "mode"))

        // Stopping a prepared but unstarted capture ends it as stopped_by_user, puts the session
        // state back to idle and leaves no service.
        assertNull(call("stopSession").code)
        assertEquals(listOf("ended", "stopped_by_user"), result(call("getSnapshot")).pick("state", "reason"))
        assertEquals("idle", result(call("getSessionState"))["state"])
        assertNull(host.service)
    }
}
