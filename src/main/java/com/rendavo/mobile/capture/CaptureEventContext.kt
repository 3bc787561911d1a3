/*
 * Carries a capture id, an optional session id and a sequence number for capture events.
 */
package com.rendavo.mobile.capture

data class CaptureEventContext(
  val captureId: String,
  val sessionId: String?,
  val sequence: Long,
)
