package com.rendavo.mobile.capture

import android.content.pm.ServiceInfo
import android.os.Build

import com.rendavo.mobile.CaptureMode

/**
 * The paused check comes first, so paused text wins for every mode; BOTH reaches the else branch.
 */
internal fun captureNotificationText(mode: CaptureMode, paused: Boolean): String = when {
  paused -> "Captions are paused. Resume in Interpreter."
  mode == CaptureMode.SYSTEM -> "Captions are using audio from this phone."
  mode == CaptureMode.MIC -> "Captions are using the microphone."
  else -> "Captions are using phone audio and the microphone."
}

/**
 * Below Android 11, for example sdkInt 29, MIC yields 0 and BOTH yields only the media projection
 * type.
 */
internal fun foregroundServiceType(mode: CaptureMode, sdkInt: Int): Int {
  // The microphone service type is only available from Android 11.
  val microphoneType =
    if (sdkInt >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
  return when (mode) {
    CaptureMode.SYSTEM -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    CaptureMode.MIC -> microphoneType
    CaptureMode.BOTH -> microphoneType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
  }
}
