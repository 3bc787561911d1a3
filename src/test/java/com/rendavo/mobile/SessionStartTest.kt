/*
 * Checks startSession from a prepared microphone capture. Three option sets, each with one bad
 * field, are refused with configuration-invalid and leave the capture prepared. The valid start
 * returns ready with the billing id as sessionId. It then streams captureReady, transcript,
 * translation and audioDetected events, and noAudioDetected once the four unlooped tones are over.
 * Last the test refreshes the speech-to-text config and drops the connection to see the refreshed
 * config sent on reconnect.
 */
package com.rendavo.mobile

import com.rendavo.start.AppHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 6 and 10: startSession's checks, the live session's events, refreshSonioxConfig. */
@RunWith(RobolectricTestRunner::class)
class SessionStartTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    @Test
    fun startChecksOptionsThenStreamsEventsAndAReconnectSendsTheRefreshedConfig() {
        speakTones(bursts = 4, loop = false)
        host.prepareAndPreflight("mic")
        // Adds a translation block to the config the start sends.
        val options = host.startOptions("mic")
            .put("sonioxConfigJson", """{"translation":{"type":"one_way","target_language":"fr"}}""")
        listOf("mode" to "system", "authToken" to " ", "sonioxConfigJson" to "{").forEach { (key, value) ->
            assertEquals("configuration-invalid", host.startSession(JSONObject(options.toString()).put(key, value))["reason"])
        }
        assertEquals("prepared", host.captureSnapshot()["state"])
        val startedAt = System.currentTimeMillis()
        val started = host.startSession(options)
        assertEquals(listOf("ready", options.getString("billingSessionId")), listOf(started["state"], started["sessionId"]))
        val ready = host.awaitEvent("captureReady")
        // The first ready event reports attempt 0.
        assertEquals(0.0, ready["attempt"])
        assertEquals("ready", ready["state"])

        host.awaitEvent("noAudioDetected", 25_000)
        val finals = host.eventsOf("finalTranscript")
        assertTrue(finals.isNotEmpty() && host.eventsOf("partialTranscript").isNotEmpty())
        val translation = host.eventsOf("translation").last()
        assertTrue((translation["text"] as String).startsWith("fr:word"))
        // A translation must point back to a final transcript segment by its id.
        assertTrue(finals.any { it["segmentId"] == translation["sourceSegmentId"] })
        // A 400 ms burst gives one audioDetected at most (one per 500 ms).
        assertTrue(host.eventsOf("audioDetected").size in 1..4)
        val sequences = host.events.filter { it["captureId"] == ready["captureId"] }.map { (it["sequence"] as Double).toLong() }.sorted()
        // This capture's sequence numbers, once sorted, must equal the whole range between the
        // first and the last, with no gaps.
        assertEquals((sequences.first()..sequences.last()).toList(), sequences)
        val counters = host.captureSnapshot()
        val total = counters["totalAudioProcessedMs"] as Double
        // Four bursts of 400 ms on and 1 200 ms off span 6.4 s, but at least 8 s must be processed
        // by now, and never more than the wall-clock time since the start.
        assertTrue(total >= 8_000 && total <= System.currentTimeMillis() - startedAt)
        // Finalized audio must be a positive part of the total.
        assertTrue((counters["finalAudioProcessedMs"] as Double) in 1.0..total)

        // A malformed config is refused; a valid one is accepted for the next connection.
        assertEquals("configuration-invalid", host.await(host.call("AndroidCapture", "refreshSonioxConfig", "[")).code)
        assertEquals(null, host.await(host.call("AndroidCapture", "refreshSonioxConfig", """{"language_hints":["de"]}""")).code)
        host.stt.dropConnections()
        // The reconnect after the drop sends the second config.
        assertTrue(host.await(15_000) { host.stt.configs.size == 2 })
        val sent = host.stt.configs.last()
        assertEquals("de", sent.getJSONArray("language_hints").getString(0))
        // The refreshed config replaces the start config whole: the translation block is gone,
        // while audio_format is still set.
        assertFalse(sent.has("translation"))
        assertEquals("pcm_s16le", sent.getString("audio_format"))
    }
}
