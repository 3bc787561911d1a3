/*
 * Stores whether the caption overlay is enabled in private shared preferences.
 */
package com.rendavo.mobile.overlay

import android.content.Context
import android.content.SharedPreferences

object CaptureOverlayPreferences {
    private const val PREFERENCES_NAME = "interpreter-caption-overlay"
    private const val ENABLED_KEY = "captionOverlayEnabled"

    /**
     * Defaults to enabled when nothing has been stored.
     */
    fun isEnabled(context: Context): Boolean =
        preferences(context).getBoolean(ENABLED_KEY, true)

    /**
     * Writes synchronously with commit and returns its success result, so callers know whether the
     * value reached storage.
     */
    fun setEnabled(
        context: Context,
        enabled: Boolean,
    ): Boolean =
        preferences(context)
            .edit()
            .putBoolean(ENABLED_KEY, enabled)
            .commit()

    internal fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
}
