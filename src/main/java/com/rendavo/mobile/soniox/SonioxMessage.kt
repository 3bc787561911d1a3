/*
 * A parsed server frame is either a result or a protocol error.
 */
package com.rendavo.mobile.soniox

internal sealed interface SonioxMessage {
    data class Result(
        val value: SonioxResult,
    ) : SonioxMessage

    data class Error(
        val value: SonioxProtocolError,
    ) : SonioxMessage
}
