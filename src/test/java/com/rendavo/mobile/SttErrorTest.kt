package com.rendavo.mobile

import com.rendavo.start.AppHost
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6's error path: SonioxRealtimePolicy decides between a reconnect and a failed session. */
@RunWith(RobolectricTestRunner::class)
class SttErrorTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    /**
     * Answers the config frame with an error frame, as the Soniox service does, and leaves the
     * close to the client: a close from here could fail a queued audio send first, and the client
     * would reconnect on that instead of acting on the error.
     */
    private class ErrorFrame(private val code: Int, private val type: String) : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            webSocket.send(JSONObject().put("error_code", code).put("error_type", type).put("error_message", type).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    @Test
    fun a401ReconnectsWithANewKeyAndA400FailsTheSessionWithBillingEnded() {
        var upgrades = 0
        host.stt.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(
                if (++upgrades == 1) ErrorFrame(401, "unauthenticated") else ErrorFrame(400, "invalid_request"),
            )
        }
        host.prepareAndPreflight("mic")
        assertEquals("rejected", host.startSession(host.startOptions("mic"))["state"])
        assertEquals("invalid_request", host.awaitEvent("error")["code"])
        assertEquals("failed", host.captureSnapshot()["state"])
        assertEquals("billing", host.awaitEvent("sessionStopped")["reason"])
        assertTrue(host.await(15_000) { host.service == null })
        val paths = host.backendPaths()
        assertEquals(2, upgrades)
        assertEquals(2, paths.count { it == "/api/temp-key" })
        assertTrue("/api/session/end" in paths)
    }
}
