package com.rendavo.mobile.capture

/** Thrown when the encoder does not finish before its deadline. */
class MobileEncoderFinishTimeoutException : IllegalStateException("Audio encoder did not finish before its deadline.")
