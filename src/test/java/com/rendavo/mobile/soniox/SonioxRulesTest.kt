/*
 * Checks the speech-service message layer. It parses JSON frames into error or result messages,
 * sorts errors for retry, and has SonioxTranscriptAssembler turn token batches into segments. The
 * assembler keeps state, so each reduce call in the second test builds on the tokens fed before
 * it.
 */
package com.rendavo.mobile.soniox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules captions and reconnects rest on: message parsing, retry classes, segment assembly. */
class SonioxRulesTest {
    private fun parse(json: String) = SonioxMessageParser.parse(json)

    private fun error(json: String) = (parse(json) as SonioxMessage.Error).value

    @Test
    fun errorFramesAreRetriedOnlyForTheirRetryableClasses() {
        // Codes 401, 408, 429, 500 and 503 are retried, while 400, 403 and 404 are not.
        for (code in listOf(401, 408, 429, 500, 503)) {
            assertTrue(error("""{"error_code":$code,"error_message":"x"}""").isRetryableStreamError())
        }
        for (code in listOf(400, 403, 404)) {
            assertFalse(error("""{"error_code":$code,"error_message":"x"}""").isRetryableStreamError())
        }
        // An error with no code gets the type soniox_error and is not retried.
        val untyped = error("""{"error_message":"x"}""")
        assertEquals("soniox_error", untyped.type)
        assertFalse(untyped.isRetryableStreamError())
        for (type in listOf("temp_api_key_session_expired", "max_duration_reached")) {
            // These two types are retried even with code 400, and they ask for a new stream.
            val fresh = error("""{"error_code":400,"error_type":"$type","error_message":"x"}""")
            assertTrue(fresh.requiresFreshStream() && fresh.isRetryableStreamError())
        }
        // An empty error_message alongside tokens still parses as a result, not an error.
        assertTrue(parse("""{"error_message":"","tokens":[]}""") is SonioxMessage.Result)
    }

    @Test
    fun tokensBuildSegmentsThatEndOnBoundariesLanguageChangesAndFinish() {
        val assembler = SonioxTranscriptAssembler()
        fun reduce(tokens: String, finished: Boolean = false) =
            assembler.reduce((parse("""{"tokens":[$tokens],"finished":$finished}""") as SonioxMessage.Result).value)

        val first = reduce("""{"text":" Hi","is_final":true,"language":"en"},{"text":" the","language":"en"}""").single()
        // A final " Hi" and a provisional " the" give the text "Hi the" with the final part "Hi";
        // the leading space is dropped at segment start.
        assertEquals(listOf("segment-1", "Hi the", "Hi", "Hi", false), listOf(first.segmentId, first.text, first.finalText, first.finalTextDelta, first.isEndpoint))
        // The provisional " the" is replaced; <end> closes both tracks and the translation points at its original.
        val (original, translation) = reduce(
            """{"text":" there","is_final":true},{"text":" salut","is_final":true,"translation_status":"translation","language":"fr"},{"text":"<end>","is_final":true}""",
        )
        // The provisional " the" is dropped, and the delta " there" keeps its leading space
        // because it joins existing text.
        assertEquals(listOf("Hi there", " there", true), listOf(original.text, original.finalTextDelta, original.isEndpoint))
        assertEquals(listOf(SonioxTextKind.TRANSLATION, "salut", "segment-1", true), listOf(translation.kind, translation.text, translation.sourceSegmentId, translation.isEndpoint))

        reduce("""{"text":" Hola","is_final":true,"language":"es"}""")
        // A language change from es to en ends "Hola" as an endpoint and opens a separate segment
        // for "Bye".
        val split = reduce("""{"text":" Bye","is_final":true,"language":"en"}""")
        assertEquals(listOf("Hola" to true, "Bye" to false), split.map { it.text to it.isEndpoint })
        assertTrue(split[0].segmentId != split[1].segmentId)
        // A finished stream ends the open segment with its final text only.
        val last = reduce("""{"text":" more","language":"en"}""", finished = true).last()
        // The provisional " more" is not kept when the stream finishes; only "Bye" is closed as an
        // endpoint.
        assertEquals(listOf("Bye", true), listOf(last.text, last.isEndpoint))
    }
}
