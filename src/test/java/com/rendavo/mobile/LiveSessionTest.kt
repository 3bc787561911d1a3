/*
 * Runs a microphone session whose single tone never ends on its own, then stops it. The test
 * checks that the open word is flushed as a final transcript, no billing id is left pending, an
 * end request reached the backend, the service and its notification are gone, and the stop reason
 * is stopped_by_user.
 */
package com.rendavo.mobile

import android.app.NotificationManager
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
class LiveSessionTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    @Test
    fun stopFlushesTheOpenWordEndsBillingOnceAndStopsTheService() {
        // A 20 s tone with no gap keeps word1 open, so only the stop can finalize it.
        speakTones(bursts = 1, onMs = 20_000, offMs = 0) // one word that does not end by itself
        assertEquals("ready", (host.prepareAndPreflight("mic").value as Map<*, *>)["state"])
        assertEquals("ready", host.startSession(host.startOptions("mic"))["state"])
        assertEquals("ready", host.awaitEvent("captureReady")["state"])
        assertEquals("word1", host.awaitEvent("partialTranscript", 15_000)["text"])
        val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // Exactly one notification is shown while the session runs, and none after the stop.
        assertEquals(1, notifications.size())

        assertEquals(null, host.await(host.call("AndroidCapture", "stopSession"), 20_000).code)
        host.awaitEvent("sessionStopped")
        assertEquals("word1", host.eventsOf("finalTranscript").single()["finalText"])
        assertTrue(host.await { host.pendingBillingIds().isEmpty() })
        assertTrue("/api/session/end" in host.backendPaths())
        assertTrue(host.await(15_000) { host.service == null })
        // A single sessionStopped event carries the user reason.
        assertEquals(listOf("stopped_by_user"), host.eventsOf("sessionStopped").map { it["reason"] })
        assertEquals(0, notifications.size())
        assertEquals("ended", host.captureSnapshot()["state"])
    }
}
