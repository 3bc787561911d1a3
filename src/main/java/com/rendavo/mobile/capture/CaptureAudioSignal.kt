/*
 * Audio signal: detected with a level, or silent.
 */
package com.rendavo.mobile.capture

sealed interface CaptureAudioSignal {
  data class Detected(val level: Double) : CaptureAudioSignal
  data object Silent : CaptureAudioSignal
}
