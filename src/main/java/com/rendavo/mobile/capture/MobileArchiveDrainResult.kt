/*
 * Three outcomes of draining archive data.
 */
package com.rendavo.mobile.capture

internal enum class MobileArchiveDrainResult {
    EMPTY,
    BLOCKED,
    SEND_FAILED,
}
