/*
 * Keeps the capture service in the foreground with a low-priority, ongoing notification whose text
 * reflects the capture mode or a paused state. start has to run first: it creates the channel and
 * promotes the service with a foreground type that matches the mode. showPaused and showCapturing
 * later replace that same notification through NotificationManager. captureNotificationText and
 * foregroundServiceType are top-level functions that depend only on their arguments.
 */
package com.rendavo.mobile.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat

import com.rendavo.mobile.CaptureMode
import com.rendavo.mobile.R

class CaptureForegroundNotifier(
  private val service: Service,
) {
  fun start(mode: CaptureMode) {
    createNotificationChannel()
    val notification = buildNotification(captureNotificationText(mode, paused = false))
    service.startForeground(
      NOTIFICATION_ID,
      notification,
      foregroundServiceType(mode, Build.VERSION.SDK_INT),
    )
  }

  fun showPaused() {
    // The paused branch is checked first in captureNotificationText, so the mode passed here has
    // no effect on the text.
    showNotification(captureNotificationText(CaptureMode.SYSTEM, paused = true))
  }

  fun showCapturing(mode: CaptureMode) {
    showNotification(captureNotificationText(mode, paused = false))
  }

  private fun showNotification(text: String) {
    // The channel is registered again before each update, and registering the same id again does
    // not add a second channel.
    createNotificationChannel()
    val manager = service.getSystemService(NotificationManager::class.java)
    manager?.notify(NOTIFICATION_ID, buildNotification(text))
  }

  private fun buildNotification(text: String): Notification {
    return NotificationCompat.Builder(service, CHANNEL_ID)
      .setContentTitle(service.getString(R.string.app_name))
      .setContentText(text)
      .setSmallIcon(R.mipmap.ic_launcher)
      .setOngoing(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build()
  }

  private fun createNotificationChannel() {
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Interpreter captions",
      NotificationManager.IMPORTANCE_LOW,
    )
    val manager = service.getSystemService(NotificationManager::class.java)
    manager?.createNotificationChannel(channel)
  }

  private companion object {
    const val CHANNEL_ID = "rendavo-capture"
    /**
     * startForeground and notify share this id, so each update replaces the foreground
     * notification instead of adding another.
     */
    const val NOTIFICATION_ID = 9124
  }
}

/**
 * paused is tested first, so it wins over any mode, and the else branch covers BOTH.
 */
internal fun captureNotificationText(mode: CaptureMode, paused: Boolean): String = when {
  paused -> "Captions are paused. Resume in Interpreter."
  mode == CaptureMode.SYSTEM -> "Captions are using audio from this phone."
  mode == CaptureMode.MIC -> "Captions are using the microphone."
  else -> "Captions are using phone audio and the microphone."
}

internal fun foregroundServiceType(mode: CaptureMode, sdkInt: Int): Int {
  // The microphone service type is only available from Android 11.
  val microphoneType =
    if (sdkInt >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
  // BOTH combines the two flags with a bitwise or. Below Android 11, MIC yields 0 and BOTH yields
  // only media projection.
  return when (mode) {
    CaptureMode.SYSTEM -> ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
    CaptureMode.MIC -> microphoneType
    CaptureMode.BOTH -> microphoneType or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
  }
}
