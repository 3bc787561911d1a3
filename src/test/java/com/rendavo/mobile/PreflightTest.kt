/*
 * Covers preflight, the check after prepareSession that the chosen audio source produces sound.
 * The tests show three things. A ready system capture runs in the foreground and ends by itself
 * with preflight_expired when never started. Both mode detects audio if either source sounds.
 * Preflight refuses unknown modes, missing or expired grants, and a microphone that yields no
 * frames. The private helpers wrap bridge calls with a 20 s wait. prepareMic answers the
 * microphone prompt only while the prepare call is still unsettled.
 */
package com.rendavo.mobile

import android.app.Notification
import com.rendavo.start.AppHost
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class PreflightTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    /**
     * Casts the reply's value to a map, giving null when the call returned no value.
     */
    private fun call(method: String, vararg args: Any?) = host.await(host.call("AndroidCapture", method, *args), 20_000).value as Map<*, *>?
    private fun preflight(mode: String) = call("preflightSession", JSONObject().put("mode", mode))!!
    private fun prepareMic() = host.call("AndroidCapture", "prepareSession", JSONObject().put("mode", "mic")).also {
        // An unsettled prepare is waiting on the microphone prompt, which is granted here.
        if (!it.settled) host.answerMicrophone(true)
        host.await(it)
    }
    private fun tone() = AudioInput.wav(toneBurstsWav(File.createTempFile("tone", ".wav")), loop = true)

    @Test
    fun readyCaptureRunsInTheForegroundAndEndsUnstartedAfter30Seconds() {
        val ready = host.prepareAndPreflight("system").value as Map<*, *>
        assertEquals(listOf("ready", "system"), listOf(ready["state"], ready["audioSource"]))
        // The service must be in the foreground with the text for audio from this phone.
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals("Captions are using audio from this phone.", notification.extras.getString(Notification.EXTRA_TEXT))
        // A ready capture that is never started ends by itself; 35 s leaves room over the 30 s
        // expiry.
        assertTrue(host.await(35_000) { host.service == null })
        val snapshot = call("getSnapshot")!!
        assertEquals(listOf("ended", "preflight_expired"), listOf(snapshot["state"], snapshot["reason"]))
    }

    @Test
    fun bothModeHearsTheMicrophoneAndTheSystemAudio() {
        // The three pairs cover neither source, microphone only and system only; audioDetected
        // must be true when either source plays the tone.
        for ((mic, system) in listOf(false to false, true to false, false to true)) {
            DeviceStandIns.microphone = if (mic) tone() else AudioInput.silence()
            DeviceStandIns.systemAudio = if (system) tone() else AudioInput.silence()
            assertEquals("both", (host.prepareAndPreflight("both").value as Map<*, *>)["audioSource"])
            assertEquals(mic || system, call("getSnapshot")!!["audioDetected"])
            // Each round stops the capture and waits for the service to go before the next
            // prepare.
            assertEquals(null, host.await(host.call("AndroidCapture", "stopSession"), 20_000).code)
            assertTrue(host.await { host.service == null })
        }
    }

    @Test
    fun preflightRefusesWrongModesStaleGrantsAndSilentSources() {
        assertEquals("audio-source-unavailable", preflight("loud")["reason"])
        // Preflight with no prior prepare is reported as an expired permission.
        assertEquals("permission-expired", preflight("mic")["reason"])
        prepareMic()
        // After 121 s of advanced time the microphone grant counts as expired. The snapshot gives
        // the same reason with an underscore.
        host.advance(121_000)
        assertEquals("permission-expired", preflight("mic")["reason"])
        assertEquals("permission_expired", call("getSnapshot")!!["reason"])
        prepareMic()
        // A fresh microphone grant does not satisfy a system-mode preflight.
        assertEquals("permission-expired", preflight("system")["reason"])

        // A microphone that delivers no frames at all.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = 0
            }
        }
        prepareMic()
        val started = System.currentTimeMillis()
        val silent = preflight("mic")
        // Preflight waits at least 2.4 s for audio before giving up.
        assertTrue(System.currentTimeMillis() - started >= 2_400)
        assertEquals(listOf("unavailable", "audio-source-unavailable", "ended"), listOf(silent["state"], silent["reason"], silent["nativeState"]))
        assertTrue(host.await { host.service == null })
    }
}
