/*
 * Runs overlay operations on whatever thread or queue an implementation chooses.
 */
package com.rendavo.mobile.overlay

fun interface CaptureOverlayDispatcher {
    fun dispatch(operation: () -> Unit)
}
