package com.rendavo.mobile

import android.app.Notification
import android.app.NotificationManager
import com.rendavo.mobile.capture.CaptureRuntime
import com.rendavo.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PauseResumeTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    /**
     * Reads the phase from the shared CaptureRuntime snapshot rather than through a bridge call.
     */
    private fun phase() = CaptureRuntime.snapshot().phase.wireValue

    private fun pause(): AppHost.Reply = host.await(host.call("AndroidCapture", "pauseSession"), 15_000)

    @Test
    fun pauseAndResumeBothSourcesWithResumeTimeout() {
        // Before any session exists, pauseSession is refused with not-running.
        assertEquals("not-running", pause().code)
        assertEquals("ready", (host.prepareAndPreflight("both").value as Map<*, *>)["state"])
        host.await(host.call("AndroidCapture", "startSession", host.startOptions("both")), 20_000)
        assertEquals("running", phase())

        assertEquals(null, pause().code)
        assertEquals("paused", phase())
        assertEquals("paused", host.awaitEvent("sessionStopped")["reason"])
        val manager = host.app.getSystemService(NotificationManager::class.java)
        val text = shadowOf(manager).allNotifications.last().extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals("Captions are paused. Resume in Interpreter.", text.toString())
        // Pausing a session that is already paused still succeeds with no error code.
        assertEquals(null, pause().code)

        // Both records restart (capturePausePlan for BOTH) and a new connection reaches running.
        val connections = host.stt.configs.size
        assertEquals(null, host.await(host.call("AndroidCapture", "resumeSession"), 15_000).code)
        assertEquals("running", phase())
        assertEquals(connections + 1, host.stt.configs.size)

        // With speech-to-text refusing connections the resume gives up after 18 s.
        assertEquals(null, pause().code)
        // Forty refusals outlast the resume window, so every attempt inside it fails.
        host.stt.refuseConnections(40)
        val started = System.currentTimeMillis()
        val resumed = host.await(host.call("AndroidCapture", "resumeSession"), 25_000)
        assertEquals("resume-timeout", resumed.code)
        // An elapsed time of 17.5 to 20 s brackets the 18 s give-up.
        assertTrue(System.currentTimeMillis() - started in 17_500..20_000)
        assertEquals("paused", phase())
    }
}
