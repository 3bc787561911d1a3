/*
 * Stores the chosen capture mode in private shared preferences and reads it back as SYSTEM when
 * nothing valid is stored.
 */
package com.rendavo.mobile

import android.content.Context

class CaptureAudioSourcePreferences(
    context: Context,
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun get(): CaptureMode {
        return CaptureMode.from(preferences.getString(SOURCE_KEY, null)) ?: CaptureMode.SYSTEM
    }

    fun set(mode: CaptureMode): Boolean {
        // commit() writes synchronously and returns whether the write succeeded.
        return preferences.edit().putString(SOURCE_KEY, mode.value).commit()
    }

    private companion object {
        const val PREFERENCES_NAME = "rendavo_capture_settings"
        const val SOURCE_KEY = "audio_source"
    }
}
