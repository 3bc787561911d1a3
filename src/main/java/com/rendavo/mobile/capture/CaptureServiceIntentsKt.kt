@file:JvmName("CaptureServiceIntentsKt")

package com.rendavo.mobile.capture

/**
 * The service matches on these exact strings, such as ACTION_PROBE in recordStart, so sender and
 * receiver must share them.
 */
const val ACTION_PROBE = "com.rendavo.mobile.capture.PROBE"

const val ACTION_START = "com.rendavo.mobile.capture.START"

const val ACTION_PAUSE = "com.rendavo.mobile.capture.PAUSE"

const val ACTION_RESUME = "com.rendavo.mobile.capture.RESUME"

const val ACTION_SET_OVERLAY_ENABLED = "com.rendavo.mobile.capture.SET_OVERLAY_ENABLED"

const val ACTION_STOP = "com.rendavo.mobile.capture.STOP"

const val ACTION_REFRESH_CONFIG = "com.rendavo.mobile.capture.REFRESH_CONFIG"

const val ACTION_APPLY_OVERLAY_TRANSLATION = "com.rendavo.mobile.capture.APPLY_OVERLAY_TRANSLATION"

const val ACTION_FAIL_OVERLAY_TRANSLATION = "com.rendavo.mobile.capture.FAIL_OVERLAY_TRANSLATION"

const val ACTION_CLEAR_OVERLAY_CAPTIONS = "com.rendavo.mobile.capture.CLEAR_OVERLAY_CAPTIONS"

/**
 * Extra keys are reused across actions, such as sessionId for start and overlay commands and
 * sonioxConfigJson for start and refresh.
 */
const val EXTRA_COMMAND_ID = "commandId"

const val EXTRA_CAPTURE_ID = "captureId"

const val EXTRA_CAPTURE_MODE = "captureMode"

/**
 * resultCode and resultData are set only when the caller supplied them.
 */
const val EXTRA_RESULT_CODE = "resultCode"

const val EXTRA_RESULT_DATA = "resultData"

const val EXTRA_API_BASE_URL = "apiBaseUrl"

const val EXTRA_AUTH_TOKEN = "authToken"

const val EXTRA_SESSION_ID = "sessionId"

const val EXTRA_SONIOX_CONFIG_JSON = "sonioxConfigJson"

const val EXTRA_OVERLAY_TRANSLATION_CONFIG_JSON = "overlayTranslationConfigJson"

const val EXTRA_OVERLAY_ENABLED = "overlayEnabled"

const val EXTRA_STOP_REASON = "stopReason"

const val EXTRA_REQUEST_ID = "requestId"

const val EXTRA_SEGMENT_ID = "segmentId"

const val EXTRA_SEGMENT_IDS = "segmentIds"

const val EXTRA_TRANSLATION = "translation"
