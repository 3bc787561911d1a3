/*
 * Starts a billing heartbeat for a capture and routes its callbacks back through post. Each
 * warning or stop callback is re-checked with ownsCallback, so a callback from an older capture or
 * session cannot warn about or terminate the current one.
 */
package com.rendavo.mobile.capture

internal class CaptureBillingHeartbeatCoordinator(
  private val startHeartbeat: BillingHeartbeatStarter,
  private val post: (() -> Unit) -> Unit,
  private val activeCaptureId: () -> String?,
  private val snapshot: () -> CaptureSnapshot,
  private val activeSessionId: () -> String?,
  private val emitWarning: (Long, String) -> Unit,
  private val terminate: (String) -> Unit,
) {
  fun start(captureId: String, credentials: BillingSessionCredentials) {
    // With no session id, no heartbeat is started.
    val sessionId = credentials.sessionId
      ?: return
    startHeartbeat.start(
      sessionId = sessionId,
      apiBaseUrl = credentials.apiBaseUrl,
      authToken = credentials.authToken,
      shouldContinue = {
        activeCaptureId() == captureId && !snapshot().phase.isTerminal
      },
      onWarning = { seconds, message ->
        post {
          if (ownsCallback(captureId, sessionId)) emitWarning(seconds, message)
        }
      },
      onShouldStop = { reason ->
        post {
          if (ownsCallback(captureId, sessionId)) {
            terminate(reason)
          }
        }
      },
    )
  }

  /**
   * Compares the callback's capture and session with current state, read at the time the posted
   * block runs.
   */
  private fun ownsCallback(captureId: String, callbackSessionId: String): Boolean =
    shouldHandleBillingCallback(
      activeCaptureId = activeCaptureId(),
      runtimeSnapshot = snapshot(),
      activeSessionId = activeSessionId(),
      callbackCaptureId = captureId,
      callbackSessionId = callbackSessionId,
    )
}
