/*
 * Holds one protocol error's details; the numeric code and request id may be null.
 */
package com.rendavo.mobile.soniox

data class SonioxProtocolError(
    val code: Int?,
    val type: String,
    val message: String,
    val requestId: String?,
)
