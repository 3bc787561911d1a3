// Stand-in for the system's screen-capture consent and its media projection service, which
// Robolectric lacks. allowIntent() is the result data of the user's "allow": its binder is an
// IMediaProjection (a java.lang.reflect.Proxy) that the app's own
// MediaProjectionManager.getMediaProjection turns into a working MediaProjection. revokeAll() is the
// user's "stop sharing": each live projection's callbacks get onStop (the app's
// MediaProjection.Callback.onStop runs once the main looper idles).
package com.rendavo.stubs.device

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

object ScreenCaptureConsent {
    private val projections = CopyOnWriteArrayList<Projection>()

    fun allowIntent(): Intent {
        val projection = Projection().also(projections::add)
        return Intent().putExtras(Bundle().apply {
            putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection.binder)
        })
    }

    /** Returns how many live projections were stopped. */
    fun revokeAll(): Int = projections.count { it.stop() }

    internal fun reset() = projections.clear()

    // One consent token: it can start one projection, which then lives until stopped or revoked.
    private class Projection : InvocationHandler {
        private val callbacks = CopyOnWriteArrayList<IMediaProjectionCallback>()
        private val proxy = Proxy.newProxyInstance(
            IMediaProjection::class.java.classLoader,
            arrayOf(IMediaProjection::class.java),
            this,
        ) as IMediaProjection
        val binder = Binder().apply { attachInterface(proxy, IMediaProjection.Stub.DESCRIPTOR) }
        @Volatile private var started = false
        @Volatile private var stopped = false

        @Synchronized
        fun stop(): Boolean {
            if (!started || stopped) return false
            stopped = true
            callbacks.forEach { it.onStop() }
            return true
        }

        override fun invoke(self: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "start" -> synchronized(this) {
                // As on a device, a consent result starts one projection only.
                check(!started) { "Cannot start already started MediaProjection" }
                started = true
                callbacks += args!![0] as IMediaProjectionCallback
                null
            }
            "stop" -> { stop(); null }
            "registerCallback" -> { callbacks += args!![0] as IMediaProjectionCallback; null }
            "unregisterCallback" -> { callbacks -= args!![0] as IMediaProjectionCallback; null }
            "canProjectAudio" -> true
            "isValid" -> started && !stopped
            "asBinder" -> binder
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args!![0]
            "toString" -> "IMediaProjection stand-in"
            else -> when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> null
            }
        }
    }
}
