/*
 * Platform side of the overlay: the controller queries, attaches, renders and detaches through it.
 */
package com.rendavo.mobile.overlay

interface CaptureOverlayHost {
    fun canShow(): Boolean

    fun setOnTranslateRequested(listener: (String) -> Unit) {}

    fun attach(snapshot: CaptureOverlaySnapshot)

    fun render(snapshot: CaptureOverlaySnapshot)

    fun detach()
}
