/*
 * Pairs a command id with a flag saying whether it should be dispatched.
 */
package com.rendavo.mobile.capture

data class CaptureCommandTicket(
  val id: String,
  val shouldDispatch: Boolean,
)
