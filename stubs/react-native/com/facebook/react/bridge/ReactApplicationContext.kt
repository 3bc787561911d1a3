// Stand-in for React Native's ReactApplicationContext and activity listeners
// (com.facebook.react.bridge), which no registry here serves. JavaScript's side of the device event
// emitter is jsEventListeners: each emitted event reaches them on the emitting thread.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

class ReactApplicationContext(context: Context) : ContextWrapper(context.applicationContext) {
    private val activityEventListeners = CopyOnWriteArraySet<ActivityEventListener>()
    private val nativeModules = LinkedHashMap<String, NativeModule>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** JavaScript's listeners for RCTDeviceEventEmitter events: (event name, data). */
    val jsEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()
    private val deviceEventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
        jsEventListeners.forEach { it(name, data) }
    }

    /** The last resumed activity, kept while it is paused (as React Native does) until it is destroyed. */
    var currentActivity: Activity? = null
        private set

    fun addActivityEventListener(listener: ActivityEventListener) { activityEventListeners.add(listener) }
    fun removeActivityEventListener(listener: ActivityEventListener) { activityEventListeners.remove(listener) }

    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

    fun getNativeModule(name: String): NativeModule? = nativeModules[name]

    internal fun addNativeModules(modules: List<NativeModule>) = modules.forEach { nativeModules[it.getName()] = it }

    /** The UI queue thread is the main thread: runs at once there, otherwise posts to it. */
    fun runOnUiQueueThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    fun onHostResume(activity: Activity) { currentActivity = activity }

    fun onHostDestroy(activity: Activity) {
        if (currentActivity === activity) currentActivity = null
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

abstract class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit
}
