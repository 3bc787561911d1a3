/*
 * Result of resuming audio: ready, or failure with code and message.
 */
package com.rendavo.mobile.capture

sealed interface CaptureAudioResumeResult {
  data object Ready : CaptureAudioResumeResult
  data class Failure(val code: String, val message: String) : CaptureAudioResumeResult
}
