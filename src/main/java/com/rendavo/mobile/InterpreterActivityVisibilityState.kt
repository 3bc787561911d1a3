/*
 * Thread-safe visibility flag that notifies subscribers on each change and calls them outside the
 * lock.
 */
package com.rendavo.mobile

class InterpreterActivityVisibilityState(
    initiallyVisible: Boolean = false,
) {
    private var visible = initiallyVisible
    private val listeners = mutableListOf<(Boolean) -> Unit>()

    @Synchronized
    fun isVisible(): Boolean = visible

    fun subscribe(listener: (Boolean) -> Unit): () -> Unit {
        val value = synchronized(this) {
            listeners.add(listener)
            visible
        }
        // A new subscriber gets the current value at once.
        listener(value)
        return {
            // Removes every registration of this same listener instance.
            synchronized(this) { listeners.removeAll { registered -> registered === listener } }
            Unit
        }
    }

    fun update(nextVisible: Boolean) {
        val snapshot = synchronized(this) {
            // An unchanged value returns early and notifies no one.
            if (visible == nextVisible) return
            visible = nextVisible
            listeners.toList()
        }
        // Iterates a copy, so listeners may subscribe or unsubscribe while they are being
        // notified.
        snapshot.forEach { listener -> listener(nextVisible) }
    }

    @Synchronized
    internal fun hasListeners(): Boolean = listeners.isNotEmpty()
}
