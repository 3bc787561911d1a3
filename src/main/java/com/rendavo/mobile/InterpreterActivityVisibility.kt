/*
 * One shared visibility state for the whole process, set true and false by MainActivity's onStart
 * and onStop.
 */
package com.rendavo.mobile

object InterpreterActivityVisibility {
    private val state = InterpreterActivityVisibilityState()

    fun isVisible(): Boolean = state.isVisible()

    fun subscribe(listener: (Boolean) -> Unit): () -> Unit = state.subscribe(listener)

    fun update(visible: Boolean) {
        state.update(visible)
    }
}
