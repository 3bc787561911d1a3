/*
 * One output poll yields an encoded buffer with its flags, a format change, or nothing.
 */
package com.rendavo.mobile.capture

/** Result of one output-buffer poll. */
internal sealed interface MobileCodecOutput {
    data class Buffer(val bytes: ByteArray, val flags: Int) : MobileCodecOutput
    data object FormatChanged : MobileCodecOutput
    data object Unavailable : MobileCodecOutput
}
