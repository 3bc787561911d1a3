/*
 * Checks that a running microphone session pauses itself after a stretch of silence, resumes when
 * speech returns, and sends one backend pause request and one resume request. Before the session
 * starts, the test uses reflection to reach the service's lazily built inactivity adapter and
 * shorten its coordinator's timeout, so this change must come before startSession. It then awaits
 * the pause and resume events in turn and compares the recorded event types and backend paths with
 * fixed lists.
 */
package com.rendavo.mobile

import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.start.AppHost
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoPauseTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    @Test
    fun silencePausesBillingAndAudioResumesIt() {
        assertEquals("ready", (host.prepareAndPreflight("mic").value as Map<*, *>)["state"])
        // The 15-minute wait becomes 3 s through the coordinator's own timeoutMs parameter.
        val adapter = (field(host.service!!.get(), "inactivity\$delegate") as Lazy<*>).value!!
        field(adapter, "coordinator").let { coordinator ->
            coordinator.javaClass.getDeclaredField("timeoutMs").apply { isAccessible = true }.setLong(coordinator, 3_000)
        }
        host.await(host.call("AndroidCapture", "startSession", host.startOptions("mic")), 20_000)

        // The pause only comes if the microphone input at start stays silent for the shortened
        // timeout; 15 s leaves room over the 3 s.
        host.awaitEvent("sessionAutoPaused", 15_000)
        assertEquals("paused", CaptureRuntime.snapshot().phase.wireValue)
        DeviceStandIns.microphone = AudioInput.wav(toneBurstsWav(File.createTempFile("speech", ".wav")), loop = true)
        host.awaitEvent("sessionAutoResumed", 15_000)
        assertEquals("running", CaptureRuntime.snapshot().phase.wireValue)
        // captureReady appears twice: once for the first start and once for the resumed capture,
        // between sessionAutoResumeStarted and sessionAutoResumed.
        val order = host.events.map { it["type"] }
            .filter { it in setOf("sessionAutoPaused", "sessionAutoResumeStarted", "captureReady", "sessionAutoResumed") }
        assertEquals(
            listOf("captureReady", "sessionAutoPaused", "sessionAutoResumeStarted", "captureReady", "sessionAutoResumed"),
            order,
        )
        // takeRequest with a zero timeout returns null once the recorded queue is empty, which
        // ends generateSequence, so this drains every request made so far.
        val billing = generateSequence { host.backend.server.takeRequest(0, TimeUnit.SECONDS) }
            .map { it.requestUrl!!.encodedPath }.filter { it == "/api/session/pause" || it == "/api/session/resume" }
        assertEquals(listOf("/api/session/pause", "/api/session/resume"), billing.toList())
    }

    /**
     * getDeclaredField only sees fields declared on the owner's own runtime class, not inherited
     * ones.
     */
    private fun field(owner: Any, name: String): Any =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
}
