@file:JvmName("SonioxTransportControllerKt")

package com.rendavo.mobile.soniox

internal const val SONIOX_REALTIME_URL = "wss://stt-rt.soniox.com/transcribe-websocket"

/**
 * This is the WebSocket normal-closure code.
 */
internal const val SONIOX_NORMAL_CLOSE_CODE = 1000

/**
 * This is the WebSocket internal-error code.
 */
internal const val SONIOX_RETRY_CLOSE_CODE = 1011

internal const val SONIOX_DRAIN_RETRY_MS = 10L

internal const val SONIOX_MAX_RECONNECT_ATTEMPTS = 8
