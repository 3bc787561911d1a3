/*
 * Exercises the Ogg/Opus archive path at three levels: the page writer alone, the encoder driven
 * through a fake codec, and a full capture session over a mock backend that writes segment files.
 * A local reader built from oggPages and oggCrc reparses every byte produced. It checks framing,
 * CRC, sequence numbers and BOS/EOS flags, so each test only compares packets and granule
 * positions. The session test uses the AppHost, which is closed after each test.
 */
package com.rendavo.mobile.capture

import com.rendavo.mobile.toneBurstsWav
import com.rendavo.start.AppHost
import com.rendavo.stubs.device.AudioInput
import com.rendavo.stubs.device.DeviceStandIns
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    /**
     * The type is the page's header-type byte (2 = BOS, 4 = EOS, 0 = neither), and granule is the
     * page's granule position.
     */
    private class Page(val type: Int, val granule: Long, val packets: List<ByteArray>)

    /** Reads an Ogg stream, checking capture pattern, version, CRC, page sequence, serial and BOS/EOS flags. */
    private fun oggPages(bytes: ByteArray): List<Page> {
        val pages = mutableListOf<Page>()
        var at = 0
        var serial = 0
        while (at < bytes.size) {
            assertEquals("OggS", String(bytes, at, 4, Charsets.US_ASCII))
            assertEquals(0, bytes[at + 4].toInt())
            // Byte 26 holds the segment count, and the lacing table follows the 27-byte fixed
            // header. The page length is 27 plus the table size plus the sum of the lacing values.
            val count = bytes[at + 26].toInt() and 0xff
            val laces = (0 until count).map { bytes[at + 27 + it].toInt() and 0xff }
            val page = bytes.copyOfRange(at, at + 27 + count + laces.sum())
            val header = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN)
            // The first page fixes the serial that every later page must repeat, and each page's
            // sequence number must equal its index.
            if (pages.isEmpty()) serial = header.getInt(14)
            assertEquals(serial, header.getInt(14))
            assertEquals(pages.size, header.getInt(18))
            val crc = header.getInt(22)
            // The CRC is defined over the page with its own field zeroed, so this copy clears the
            // stored value before recomputing it.
            page.fill(0, 22, 26)
            assertEquals(crc, oggCrc(page))
            val packets = mutableListOf<ByteArray>()
            var offset = 27 + count
            var length = 0
            for (lace in laces) {
                length += lace
                // A lacing value below 255 ends a packet, and 255 means the packet continues. For
                // example, a 2,550-byte packet is ten values of 255 followed by a 0.
                if (lace < 255) packets += page.copyOfRange(offset, offset + length).also { offset += length; length = 0 }
            }
            // A length still open here would be a packet continued onto the next page, which this
            // reader rejects.
            assertEquals(0, length)
            pages += Page(page[5].toInt(), header.getLong(6), packets)
            at += page.size
        }
        // The first page must be BOS, the last must be EOS and all others plain. This needs at
        // least two pages.
        assertEquals(listOf(2) + List(pages.size - 2) { 0 } + 4, pages.map { it.type })
        return pages
    }

    /** Ogg's CRC-32: polynomial 0x04c11db7, MSB first, initial 0, no final xor. */
    private fun oggCrc(bytes: ByteArray) = bytes.fold(0) { crc, byte ->
        (0 until 8).fold(crc xor ((byte.toInt() and 0xff) shl 24)) { c, _ -> if (c < 0) (c shl 1) xor 0x04c11db7 else c shl 1 }
    }

    @Test
    fun pageWriterLacesPacketsIntoCheckedPages() {
        // This is the standard check value of this CRC variant for "123456789".
        assertEquals(0x89A1897F.toInt(), oggCrc("123456789".toByteArray()))
        val writer = MobileOggPageWriter(serial = 7)
        val small = List(51) { index -> ByteArray(10) { index.toByte() } }
        val large = List(24) { ByteArray(2550) { 1 } }
        // The output is two header pages, then 51 small and 24 large audio packets, then finish
        // with granule 999.
        val written = writer.headers(48_000, 1, 312) +
            small.flatMapIndexed { index, packet -> writer.addAudioPacket(packet, 100L + index) } +
            large.flatMapIndexed { index, packet -> writer.addAudioPacket(packet, 200L + index) } +
            writer.finish(999)
        val pages = oggPages(written.reduce(ByteArray::plus))
        // 50 packets fill a page; 2,550-byte packets take 11 lacing values, so 23 of them fit beside one small one.
        assertEquals(listOf(1, 1, 50, 24, 1), pages.map { it.packets.size })
        // A page carries the granule of its last packet: the 50th small packet has 100 + 49 = 149,
        // then 23 large packets reach 200 + 22 = 222, and finish supplies 999.
        assertEquals(listOf(0L, 0L, 149L, 222L, 999L), pages.map { it.granule })
        assertArrayEquals((small + large).toTypedArray(), pages.drop(2).flatMap { it.packets }.toTypedArray())
        // With nothing buffered, finish still ends the stream on an empty page.
        assertEquals(listOf(27, 4), MobileOggPageWriter().finish(5).single().let { listOf(it.size, it[5].toInt()) })
    }

    /** A codec with one input buffer, freed when its output is taken; output shows on the poll after the queue. */
    private class OneBufferCodec : MobileCodecAdapter {
        private var inputFree = true
        private val queued = ArrayDeque<MobileCodecOutput.Buffer>()
        private val ready = ArrayDeque<MobileCodecOutput.Buffer>()
        override fun start() = Unit
        /**
         * There is only input buffer 0, and it is handed out once until an output is taken.
         */
        override fun dequeueInputBuffer(timeoutUs: Long) = if (inputFree) 0.also { inputFree = false } else -1
        override fun queueInputBuffer(index: Int, bytes: ByteArray, presentationTimeUs: Long, flags: Int) {
            queued += MobileCodecOutput.Buffer(bytes.copyOf(), flags)
        }
        override fun dequeueOutputBuffer(timeoutUs: Long): MobileCodecOutput =
            ready.removeFirstOrNull()?.also { inputFree = true } ?: MobileCodecOutput.Unavailable.also { ready += queued; queued.clear() }
        override fun stop() = Unit
        override fun release() = Unit
    }

    @Test
    fun encoderFinishKeepsPagesDrainedWhileTheEndOfStreamWaits() {
        // 32 frames arrive at once: the busy codec takes one, the rest waits for finish, where the 32nd
        // packet, which closes the first page of 31, comes out while the end of stream waits for the input.
        val pcm = ByteArray(32 * 1920) { (it % 251).toByte() }
        val encoder = MobileOpusOggEncoder(OneBufferCodec())
        val written = encoder.start() + encoder.encode(pcm, pcm.size) + encoder.finish()
        val pages = oggPages(written.reduce(ByteArray::plus))
        assertArrayEquals(pcm, pages.drop(2).flatMap { it.packets }.reduce(ByteArray::plus))
        // The final granule is the 312 pre-skip plus every sample: 312 + 32 × 960 = 31,032.
        assertEquals(312L + pcm.size / 2, pages.last().granule)
    }

    @Test
    fun segmentsArchiveAudioAndTranscriptWhileCaptionsGoOn() {
        // While this is true, the sync-ticket endpoint answers 500 and every other request goes to
        // the original dispatcher.
        var failTickets = true
        val backend = host.backend.server.dispatcher
        host.backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (failTickets && request.path == "/api/session/sync-ticket") MockResponse().setResponseCode(500)
                else backend.dispatch(request)
        }
        // The looping tone bursts keep producing speech, so new finals keep arriving in every
        // segment.
        DeviceStandIns.microphone = AudioInput.wav(toneBurstsWav(File.createTempFile("speech", ".wav")), loop = true)
        host.prepareAndPreflight("mic")
        val stt = JSONObject().put("translation", JSONObject().put("type", "one_way").put("target_language", "de"))
        val options = host.startOptions("mic", "archive-session").put("sonioxConfigJson", stt.toString())
        fun call(method: String, vararg args: Any?) = host.await(host.call("AndroidCapture", method, *args), 20_000)
        // Records the current count of finals, waits until it grows, then returns the segmentId of
        // the newest one.
        fun awaitNewFinal(): Any? {
            val seen = host.eventsOf("finalTranscript").size
            assertTrue(host.await(15_000) { host.eventsOf("finalTranscript").size > seen })
            return host.eventsOf("finalTranscript").last()["segmentId"]
        }
        val dir = File(host.backend.archiveDir, "archive-session")

        // Segment 0: the archive cannot get a ticket, captions still come.
        call("startSession", options)
        awaitNewFinal()
        call("pauseSession")
        // Segment 1: paused before 60 s, so it is aborted as too short.
        failTickets = false
        call("resumeSession")
        awaitNewFinal()
        call("pauseSession")
        assertTrue(host.await { File(dir, "segment-1.aborted").exists() })
        assertEquals("segment_too_short", File(dir, "segment-1.aborted").readText())
        // Segment 2: the stop completes it with the transcript, live and click translations.
        call("resumeSession")
        val clicked = awaitNewFinal()
        call("applyOverlayTranslation", "archive-session", null, clicked, "clicked")
        assertTrue(host.await(15_000) { host.eventsOf("translation").any { (it["text"] as String).contains("de:word") } })
        call("stopSession")
        assertTrue(host.await(15_000) { host.service == null })
        // Segment 0, which had no ticket, leaves no file. The short segment 1 leaves only a
        // marker, and segment 2 leaves its transcript and audio.
        assertEquals(listOf("segment-1.aborted", "segment-2.json", "segment-2.ogg"), dir.list()!!.sorted())
        val transcript = JSONArray(File(dir, "segment-2.json").readText())
        val entries = (0 until transcript.length()).map { transcript.getJSONObject(it) }
        assertEquals("clicked", entries.single { it.getString("id") == clicked }.getString("clickTranslation"))
        assertTrue(entries.any { it.optString("liveTranslation").contains("de:word") })

        val pages = oggPages(File(dir, "segment-2.ogg").readBytes())
        val head = ByteBuffer.wrap(pages[0].packets.single()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("OpusHead", String(head.array(), 0, 8, Charsets.US_ASCII))
        // In OpusHead, byte 9 is the channel count, bytes 10–11 the pre-skip and bytes 12–15 the
        // input sample rate.
        assertEquals(listOf(1, 312, 48_000), listOf(head.get(9).toInt(), head.getShort(10).toInt(), head.getInt(12)))
        assertEquals("OpusTags", String(pages[1].packets.single(), 0, 8, Charsets.US_ASCII))
        // Each audio page's granule counts its 960-sample packets after the 312-sample pre-skip.
        var packets = 0
        // Middle pages end on whole packets, so each granule is 312 + 960 × the cumulative packet
        // count.
        pages.drop(2).dropLast(1).forEach { page ->
            packets += page.packets.size
            assertEquals(312L + 960L * packets, page.granule)
        }
        packets += pages.last().packets.size
        // The last packet may be cut short by the stop, so the final granule only has to fall
        // within that packet's 960 samples.
        assertTrue(packets > 50 && pages.last().granule in (312L + 960L * (packets - 1) + 1)..(312L + 960L * packets))
    }
}
