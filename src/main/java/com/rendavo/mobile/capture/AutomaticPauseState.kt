/*
 * Phases of an automatic pause, with transitional states between running and paused.
 */
package com.rendavo.mobile.capture

enum class AutomaticPauseState {
  RUNNING,
  PAUSING,
  PAUSED,
  RESUMING,
}
