/*
 * Single-method factory that supplies a MobileArchiveEncoder.
 */
package com.rendavo.mobile.capture

fun interface MobileArchiveEncoderFactory {
    fun create(): MobileArchiveEncoder
}
