/*
 * Packs Opus packets into Ogg pages as byte arrays. headers() emits the OpusHead page, flagged
 * beginning-of-stream, and the OpusTags page. addAudioPacket() buffers packets and returns a page
 * only when the buffer must be flushed, and finish() emits the last buffered packets, or an empty
 * page, flagged end-of-stream. All pages share one serial and a sequence number that rises with
 * every page built, so headers() must be called first to get pages 0 and 1.
 */
package com.rendavo.mobile.capture

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

/** Writes a standalone Ogg Opus stream without a native or third-party Ogg encoder. */
class MobileOggPageWriter(private val serial: Int = SecureRandom().nextInt()) {
    private val packets = mutableListOf<ByteArray>()
    private var bufferedSegments = 0
    private var bufferedGranule = 0L
    private var pageSequence = 0

    fun headers(sampleRate: Int, channels: Int, preSkip: Long): List<ByteArray> {
        // 19 bytes: magic, version 1, channel count, 16-bit pre-skip, input sample rate, zero
        // output gain and mapping family 0.
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusHead".toByteArray(Charsets.US_ASCII)).put(1).put(channels.toByte())
            .putShort(preSkip.toInt().toShort()).putInt(sampleRate).putShort(0).put(0).array()
        val vendor = "Interpreter Mobile".toByteArray(Charsets.UTF_8)
        // 16 fixed bytes: magic, vendor length, vendor string and a zero user-comment count.
        val tags = ByteBuffer.allocate(16 + vendor.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusTags".toByteArray(Charsets.US_ASCII)).putInt(vendor.size).put(vendor).putInt(0).array()
        return listOf(buildPage(listOf(head), granulePosition = 0, headerType = HEADER_BOS), buildPage(listOf(tags), 0, 0))
    }

    fun addAudioPacket(packet: ByteArray, granule: Long): List<ByteArray> {
        val completedPages = mutableListOf<ByteArray>()
        val packetSegments = segmentCount(packet.size)
        // Flushes before adding when the page already has 50 packets or when the new packet's
        // lacing segments would pass 255; the flushed page carries the previous packet's granule,
        // since bufferedGranule is updated only afterwards.
        if (packets.isNotEmpty() && (packets.size >= AUDIO_PACKETS_PER_PAGE || bufferedSegments + packetSegments > MAX_PAGE_SEGMENTS)) {
            completedPages += flush(0)
        }
        packets += packet
        bufferedSegments += packetSegments
        bufferedGranule = granule
        return completedPages
    }

    fun finish(finalGranule: Long): List<ByteArray> {
        bufferedGranule = finalGranule
        // With nothing buffered, an empty page still marks the end of stream at finalGranule.
        return listOf(if (packets.isEmpty()) buildPage(emptyList(), finalGranule, HEADER_EOS) else flush(HEADER_EOS))
    }

    private fun flush(headerType: Int): ByteArray {
        val page = buildPage(packets.toList(), bufferedGranule, headerType)
        packets.clear()
        bufferedSegments = 0
        return page
    }

    private fun buildPage(pagePackets: List<ByteArray>, granulePosition: Long, headerType: Int): ByteArray {
        val segmentTable = pagePackets.flatMap { packet -> packetLaces(packet) }
        val payloadSize = pagePackets.sumOf { it.size }
        val page = ByteBuffer.allocate(FIXED_HEADER_SIZE + segmentTable.size + payloadSize)
            .order(ByteOrder.LITTLE_ENDIAN)
        // The checksum field is written as zero here and patched once the CRC has covered the
        // whole page.
        page.put("OggS".toByteArray(Charsets.US_ASCII)).put(0).put(headerType.toByte())
            .putLong(granulePosition).putInt(serial).putInt(pageSequence++).putInt(0).put(segmentTable.size.toByte())
        segmentTable.forEach { page.put(it.toByte()) }
        pagePackets.forEach { page.put(it) }
        val bytes = page.array()
        ByteBuffer.wrap(bytes, CHECKSUM_OFFSET, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(oggCrc(bytes))
        return bytes
    }

    // A packet spans 255-byte segments until a final non-255 lacing value; zero terminates an exact multiple.
    private fun packetLaces(packet: ByteArray): List<Int> = buildList {
        // For example, 600 bytes gives 255, 255, 90, and 510 bytes gives 255, 255, 0.
        repeat(packet.size / 255) { add(255) }
        add(packet.size % 255)
    }

    /**
     * Matches the length of packetLaces: one lacing value for each full 255-byte run plus the
     * final value.
     */
    private fun segmentCount(packetSize: Int): Int = packetSize / 255 + 1

    /**
     * Unreflected CRC-32 with initial value 0 and no final XOR, processed most significant bit
     * first, as Ogg pages require.
     */
    private fun oggCrc(bytes: ByteArray): Int {
        var crc = 0
        for (byte in bytes) {
            crc = crc xor ((byte.toInt() and 0xff) shl 24)
            repeat(8) {
                val carry = crc and 0x80000000.toInt()
                crc = crc shl 1
                if (carry != 0) crc = crc xor OGG_CRC_POLYNOMIAL
            }
        }
        return crc
    }

    private companion object {
        private const val FIXED_HEADER_SIZE = 27
        private const val MAX_PAGE_SEGMENTS = 255
        private const val CHECKSUM_OFFSET = 22
        private const val OGG_CRC_POLYNOMIAL = 0x04c11db7
        private const val HEADER_BOS = 2
        private const val HEADER_EOS = 4
        private const val AUDIO_PACKETS_PER_PAGE = 50
    }
}
