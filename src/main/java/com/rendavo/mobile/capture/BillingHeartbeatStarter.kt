/*
 * Single-method interface that starts a billing heartbeat for a session, with callbacks to
 * continue, warn or stop.
 */
package com.rendavo.mobile.capture

fun interface BillingHeartbeatStarter {
  fun start(
    sessionId: String,
    apiBaseUrl: String?,
    authToken: String?,
    shouldContinue: () -> Boolean,
    onWarning: (Long, String) -> Unit,
    onShouldStop: (String) -> Unit,
  )
}
