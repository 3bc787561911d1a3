/*
 * Checks how the billing client reads server answers. It tests stop-reason normalization against a
 * fixed set, then runs a heartbeat loop and an end call against a MockWebServer whose queued
 * responses are consumed in order. Callbacks push strings into a blocking queue, so the test waits
 * on asynchronous results with a 5-second poll.
 */
package com.rendavo.mobile.capture

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

/** Billing answers as the heartbeat loop and the end call read them, and the stop reasons they give. */
class BillingRulesTest {
    @Test
    fun stopReasonsOutsideTheKnownSetBecomeBilling() {
        for (reason in listOf("balance_depleted", "stopped_by_user", "max_duration", "projection_stopped", "billing")) {
            assertEquals(reason, normalizeStopReason(reason))
        }
        for (reason in listOf(null, "", "Balance_Depleted", "configuration-invalid")) {
            assertEquals("billing", normalizeStopReason(reason))
        }
    }

    @Test
    fun heartbeatAnswersGiveWarningsAndStopsAndA404CountsAsEnded() {
        val server = MockWebServer()
        // The negative freeSecondsRemaining is reported as 0 in the warning, and shouldStop
        // produces a stop with the given reason.
        server.enqueue(MockResponse().setBody("""{"warning":"low_balance","freeSecondsRemaining":-5,"shouldStop":true,"reason":"balance_depleted"}"""))
        // The second heartbeat's 403 gives a stop with the fallback reason billing.
        server.enqueue(MockResponse().setResponseCode(403))
        // The end call reads this 404 as a completed end, reporting true.
        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/").toString()
        val client = BillingSessionClient()
        val seen = LinkedBlockingQueue<String>()
        fun next() = seen.poll(5, TimeUnit.SECONDS)
        fun beat() = client.startHeartbeatLoop("s", url, "t", { true }, { s, w -> seen += "$w $s" }, { seen += "stop $it" })

        beat()
        assertEquals(listOf("low_balance 0", "stop balance_depleted"), listOf(next(), next()))
        beat()
        assertEquals("stop billing", next())
        client.endAsync("s", url, "t") { seen += "ended $it" }
        assertEquals("ended true", next())
        server.shutdown()
    }
}
