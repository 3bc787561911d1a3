/*
 * Failure deadlines, in milliseconds, for sending the final message and for its acknowledgement.
 */
package com.rendavo.mobile.capture

data class MobileAudioSyncTimeouts(
    val preparationMs: Long = 15_000,
    val durableAckMs: Long = 30_000,
)
