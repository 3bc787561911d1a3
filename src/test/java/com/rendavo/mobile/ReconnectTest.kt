package com.rendavo.mobile

import com.rendavo.mobile.soniox.SonioxCredentialClient
import com.rendavo.mobile.soniox.SonioxRealtimeCallbacks
import com.rendavo.mobile.soniox.SonioxRealtimeClient
import com.rendavo.mobile.soniox.SonioxRealtimeTiming
import com.rendavo.mobile.soniox.SonioxTextUpdate
import com.rendavo.mobile.soniox.SonioxTranscriptAssembler
import com.rendavo.start.AppHost
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    @Test
    fun droppedConnectionReconnectsWithANewKey() {
        assertEquals("ready", (host.prepareAndPreflight("mic").value as Map<*, *>)["state"])
        host.await(host.call("AndroidCapture", "startSession", host.startOptions("mic")), 20_000)
        host.stt.dropConnections()
        val reconnecting = host.awaitEvent("reconnecting")
        // The first attempt waits 500 ms; JSON numbers come back as Double.
        assertEquals(listOf(1.0, 500.0), listOf(reconnecting["attempt"], reconnecting["delayMs"]))
        assertTrue(host.await { host.eventsOf("captureReady").any { it["state"] == "reconnected" } })
        // Each connection was opened with a different key, so the reconnect fetched a fresh one.
        assertEquals(2, host.stt.configs.map { it.getString("api_key") }.distinct().size)
    }

    @Test
    fun backoffDoublesToItsCapAndTheNinthFailureIsAnError() {
        val delays = CopyOnWriteArrayList<Long>()
        val errors = CopyOnWriteArrayList<String>()
        // Only reconnect delays and error codes are recorded; the other callbacks do nothing.
        val callbacks = object : SonioxRealtimeCallbacks {
            override fun onConnecting(reconnect: Boolean) = Unit
            override fun onConnected(reconnected: Boolean) = Unit
            override fun onAudioProgress(finalProcessedMs: Long, totalProcessedMs: Long) = Unit
            override fun onBackpressure(queuedAudioMs: Long, droppedAudioMs: Long) = Unit
            override fun onTextUpdates(updates: List<SonioxTextUpdate>) = Unit
            override fun onReconnecting(attempt: Int, delayMs: Long) { delays += delayMs }
            override fun onFinished() = Unit
            override fun onError(code: String, message: String) { errors += code }
        }
        host.stt.refuseConnections(30)
        val http = OkHttpClient()
        // A base of 10 ms and a cap of 40 ms keep the whole backoff short.
        SonioxRealtimeClient(
            http, SonioxCredentialClient(http), host.backend.url, "token-1", "session-1", { "{}" },
            SonioxTranscriptAssembler(), callbacks,
            SonioxRealtimeTiming(reconnectBaseDelayMs = 10, reconnectMaxDelayMs = 40), host.stt.url,
        ).connect()
        assertTrue(host.await { errors.isNotEmpty() })
        // The delays double from 10 to 20 to 40 and then stay at the cap. After eight retries, the
        // next failure is reported once as an error instead of being retried.
        assertEquals(listOf(10L, 20L, 40L, 40L, 40L, 40L, 40L, 40L), delays)
        assertEquals(listOf("soniox_connection_closed"), errors)
    }
}
