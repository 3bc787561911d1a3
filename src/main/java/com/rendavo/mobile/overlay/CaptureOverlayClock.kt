/*
 * Supplies current time in milliseconds; as a fun interface, a lambda can implement it.
 */
package com.rendavo.mobile.overlay

fun interface CaptureOverlayClock {
    fun nowMillis(): Long
}
