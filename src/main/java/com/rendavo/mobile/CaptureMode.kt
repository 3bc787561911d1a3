/*
 * Capture modes and their stored strings; only MIC skips screen projection, and only SYSTEM skips
 * the microphone.
 */
package com.rendavo.mobile

enum class CaptureMode(val value: String) {
    SYSTEM("system"),
    MIC("mic"),
    BOTH("both");

    val requiresProjection: Boolean
        get() = this != MIC

    val usesMicrophoneForegroundType: Boolean
        get() = this != SYSTEM

    companion object {
        fun from(value: String?): CaptureMode? {
            // Reads "automatic" as SYSTEM; any other unknown or null string gives null.
            if (value == "automatic") return SYSTEM
            return entries.firstOrNull { it.value == value }
        }
    }
}
