/*
 * Holds encoded pages in arrival order under a byte cap and hands them to a sender one at a time,
 * removing each page only after it is sent.
 */
package com.rendavo.mobile.capture

import java.util.ArrayDeque

/** Size-bounded FIFO of pages, drained in order while sending is allowed. */
internal class MobileArchivePageBuffer(private val maxBytes: Int) {
    private val pages = ArrayDeque<ByteArray>()
    private var byteCount = 0

    val isEmpty: Boolean get() = pages.isEmpty()
    fun offer(page: ByteArray): Boolean {
        // The check is written as a subtraction to avoid Int overflow; with maxBytes 262144,
        // byteCount 262000 and a 200-byte page, 262000 > 261944 rejects the page.
        if (page.size > maxBytes || byteCount > maxBytes - page.size) return false
        pages.addLast(page)
        byteCount += page.size
        return true
    }
    fun drain(canSend: () -> Boolean, send: (ByteArray) -> Boolean): MobileArchiveDrainResult {
        while (pages.isNotEmpty()) {
            if (!canSend()) return MobileArchiveDrainResult.BLOCKED
            // The page is peeked, not removed, so a blocked or failed page stays at the head.
            val page = pages.first()
            if (!send(page)) return MobileArchiveDrainResult.SEND_FAILED
            pages.removeFirst()
            byteCount -= page.size
        }
        return MobileArchiveDrainResult.EMPTY
    }
    fun clear() {
        pages.clear()
        byteCount = 0
    }
}
