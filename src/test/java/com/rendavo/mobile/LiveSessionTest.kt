package com.rendavo.mobile

import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.start.AppHost
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    @Test
    fun startStreamsCaptionsAndStopEndsTheSession() {
        DeviceStandIns.microphone = AudioInput.wav(toneBurstsWav(File.createTempFile("speech", ".wav")), loop = true)
        assertEquals("ready", (host.prepareAndPreflight("mic").value as Map<*, *>)["state"])
        val options = host.startOptions("mic")
        val started = host.await(host.call("AndroidCapture", "startSession", options), 20_000)
        assertEquals("ready", (started.value as Map<*, *>)["state"])
        assertEquals("ready", host.awaitEvent("captureReady")["state"])
        val final = host.awaitEvent("finalTranscript", 15_000)
        assertTrue((final["text"] as String).contains("word"))

        val stopped = host.await(host.call("AndroidCapture", "stopSession"), 20_000)
        assertEquals(null, stopped.code)
        assertEquals("stopped_by_user", host.awaitEvent("sessionStopped")["reason"])
        assertTrue(host.await(15_000) { host.service == null })
        assertEquals("ended", CaptureRuntime.snapshot().phase.wireValue)
    }
}
