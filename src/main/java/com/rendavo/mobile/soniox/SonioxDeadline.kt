/*
 * Four deadline kinds as plain constants carrying no durations or data.
 */
package com.rendavo.mobile.soniox

internal enum class SonioxDeadline {
    INITIAL_READY,
    CONNECTION_READY,
    RECONNECT,
    FINALIZATION,
}
