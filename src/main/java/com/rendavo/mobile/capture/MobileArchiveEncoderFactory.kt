package com.rendavo.mobile.capture

interface MobileArchiveEncoderFactory {
    fun create(): MobileArchiveEncoder
}
