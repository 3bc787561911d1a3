/*
 * Moves an overlay window to follow a finger. A down event records the window position and the raw
 * screen touch point. Each move sets the position to that start plus the finger's offset, clamped
 * to the allowed range. The clamped position goes to onMoved before the layout is updated, and
 * onFinished runs on release or cancel.
 */
package com.rendavo.mobile.overlay

import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.math.roundToInt

/** Drags an overlay window, keeping it within the bounds given by maximumX and maximumY. */
class OverlayDragTouchListener(
    private val manager: WindowManager,
    private val params: WindowManager.LayoutParams,
    private val maximumX: (childWidth: Int) -> Int,
    private val maximumY: () -> Int,
    private val onMoved: (x: Int, y: Int) -> Unit,
    private val onFinished: () -> Unit,
) : View.OnTouchListener {
    /**
     * Set at ACTION_DOWN, so each move is measured from the start of the gesture rather than from
     * the previous event.
     */
    private var startX = 0
    private var startY = 0
    private var touchX = 0f
    private var touchY = 0f

    override fun onTouch(view: View, event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Returning true for DOWN is what lets this listener receive the later MOVE and UP
            // events.
            startDrag(event)
            true
        }
        MotionEvent.ACTION_MOVE -> {
            moveWindow(view, event)
            true
        }
        MotionEvent.ACTION_UP,
        MotionEvent.ACTION_CANCEL -> {
            onFinished()
            true
        }
        else -> false
    }

    private fun startDrag(event: MotionEvent) {
        startX = params.x
        startY = params.y
        touchX = event.rawX
        touchY = event.rawY
    }

    private fun moveWindow(view: View, event: MotionEvent) {
        // Example: start 100, finger moved −150 gives −50, which is clamped to 0.
        params.x = (startX + (event.rawX - touchX).roundToInt())
            .coerceIn(0, maximumX(params.width))
        params.y = (startY + (event.rawY - touchY).roundToInt())
            .coerceIn(0, maximumY())
        onMoved(params.x, params.y)
        // Updates the view's parent, so this listener must sit on a direct child of the view added
        // to the window manager.
        manager.updateViewLayout(view.parent as View, params)
    }
}
