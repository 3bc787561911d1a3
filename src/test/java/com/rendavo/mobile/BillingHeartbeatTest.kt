package com.rendavo.mobile

import com.rendavo.start.AppHost
import com.rendavo.stubs.servers.BackendServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 11: heartbeats, balanceWarning, a stop from the server, the billing cleanup journal. */
@RunWith(RobolectricTestRunner::class)
class BillingHeartbeatTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    @Test
    fun heartbeatsWarnOutliveA5xxAndEndTheSessionOnDepletedBalanceWithTheFailedEndJournaled() {
        speakTones(bursts = 3)
        val backend = host.backend
        // The original dispatcher is kept so the wrapper can hand every other request back to it.
        val standIn = backend.server.dispatcher
        val beats = CopyOnWriteArrayList<Pair<Long, JSONObject>>()
        val ends = AtomicInteger()
        // Starting 200 000 ms below the allowance leaves 200 s, so the warning's remainingSeconds
        // must fall between 100 and 200.
        backend.usedMs = BackendServer.FREE_ALLOWANCE_MS - 200_000
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/session/heartbeat" -> {
                    beats += System.currentTimeMillis() to JSONObject(request.body.clone().readUtf8())
                    // Heartbeat 3 uses up the allowance before it is answered, so its answer is
                    // what ends the session.
                    if (beats.size == 3) backend.usedMs = BackendServer.FREE_ALLOWANCE_MS
                    if (beats.size == 2) MockResponse().setResponseCode(503) else standIn.dispatch(request)
                }
                "/api/session/end" -> MockResponse().setResponseCode(500).also { ends.incrementAndGet() }
                else -> standIn.dispatch(request)
            }
        }
        host.prepareAndPreflight("mic")
        // The billing id in the start options is what every heartbeat must report as its
        // sessionId.
        val sessionId = host.startOptions("mic").let { host.startSession(it); it.getString("billingSessionId") }
        val warning = host.awaitEvent("balanceWarning")
        assertEquals("low_free_trial", warning["warning"])
        assertTrue((warning["remainingSeconds"] as Double) in 100.0..200.0)

        assertEquals("balance_depleted", host.awaitEvent("sessionStopped", 40_000)["reason"])
        assertEquals(3, beats.size)
        // Each gap between consecutive beats must be at least 14 900 ms.
        beats.zipWithNext { a, b -> assertTrue(b.first - a.first >= 14_900) }
        assertTrue(beats.all { it.second.getString("sessionId") == sessionId })
        assertTrue(beats.last().second.getLong("lastActivityAt") in beats.first().first..beats.last().first)
        // Three end attempts, all answered 500, must be seen, and the id is then still journaled
        // as pending.
        assertTrue(host.await { ends.get() == 3 })
        assertEquals(listOf(sessionId), host.pendingBillingIds())

        // Setting a, blank, a, b replaces the whole journal, including the session id, and keeps
        // only a and b.
        host.await(host.call("AndroidCapture", "setPendingBillingSessionIds", JSONArray(listOf("a", "", "a", "b"))))
        host.await(host.call("AndroidCapture", "addPendingBillingSessionId", "c"))
        host.await(host.call("AndroidCapture", "addPendingBillingSessionId", "a"))
        // A whitespace-only id is refused with an error code. Adding a again changed nothing, so
        // the journal reads a, b, c.
        assertEquals("billing-journal-write-failed", host.await(host.call("AndroidCapture", "addPendingBillingSessionId", " ")).code)
        assertEquals(listOf("a", "b", "c"), host.pendingBillingIds())
    }
}
