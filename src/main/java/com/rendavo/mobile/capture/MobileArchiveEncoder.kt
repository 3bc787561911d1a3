/*
 * Encoder whose start, encode and finish calls each return output chunks.
 */
package com.rendavo.mobile.capture

interface MobileArchiveEncoder {
    fun start(): List<ByteArray>
    fun encode(bytes: ByteArray, byteCount: Int): List<ByteArray>
    fun finish(): List<ByteArray>
    fun release()
}
