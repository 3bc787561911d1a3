package com.rendavo.mobile.capture

/**
 * Guards one resource against a start that overlaps a close; a resource whose start completes
 * after close is handed to the close callback instead of being published.
 */
internal class CaptureResourceGate<T> {
    private val lock = Any()
    private var resource: T? = null
    private var starting = false
    private var closed = false
    private var closeCallback: ((T?) -> Unit)? = null

    fun beginStart(): Boolean =
        synchronized(lock) {
            // Only one start at a time is allowed, and none after close or while a resource is
            // already held.
            if (closed || starting || resource != null) return false
            starting = true
            true
        }

    /** Publishes the created resource, or closes it if close arrived during creation. */
    fun completeStart(startedResource: T) {
        val closeNow: ((T) -> Unit)?
        synchronized(lock) {
            starting = false
            if (closed) {
                // The callback is taken once, so a resource that arrives late is closed exactly
                // once.
                closeNow = closeCallback
                closeCallback = null
            } else {
                resource = startedResource
                closeNow = null
            }
        }
        // The callback runs outside the lock, so a slow close does not block other gate calls.
        closeNow?.invoke(startedResource)
    }

    fun current(): T? =
        synchronized(lock) {
            resource
        }

    /** Removes the resource only if it is still the [expected] instance. */
    fun clear(expected: T): Boolean =
        synchronized(lock) {
            if (resource !== expected) return@synchronized false
            resource = null
            true
        }

    /** Atomically removes and returns the resource. */
    fun take(): T? =
        synchronized(lock) {
            resource.also {
                resource = null
            }
        }

    /** onClosed gets null when the gate holds no resource at close. */
    fun close(onClosed: (T?) -> Unit): Boolean {
        val current: T?
        val closeNow: Boolean
        val accepted: Boolean
        synchronized(lock) {
            if (closed) {
                current = null
                closeNow = false
                accepted = false
            } else {
                closed = true
                // While a start is in flight, closing is deferred and completeStart hands the new
                // resource to onClosed.
                if (starting) {
                    closeCallback = onClosed
                    current = null
                    closeNow = false
                } else {
                    current = resource
                    resource = null
                    closeNow = true
                }
                accepted = true
            }
        }
        if (closeNow) {
            onClosed(current)
        }
        // This is false only when the gate was already closed. In that case onClosed is never
        // called.
        return accepted
    }
}
