// Stand-in for React Native's ReactActivity and ReactActivityDelegate (com.facebook.react), which no
// registry here serves: starts the React host, tells the context its activity, and hands activity
// and permission results to the context's listeners and the pending PermissionListener.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/**
 * Hands lifecycle calls, activity results and permission results to a delegate created on first
 * use. Unlike React Native, onCreate sets no content view and nothing runs on pause, so the React
 * context never learns that its host paused.
 */
abstract class ReactActivity : Activity(), PermissionAwareActivity {
    private val delegate by lazy { createReactActivityDelegate() }

    protected open fun getMainComponentName(): String? = null

    // React Native's ReactActivity is Java, so Kotlin subclasses read getMainComponentName() as
    // `mainComponentName`; this property gives them the same name.
    @get:JvmName("mainComponentNameProperty")
    protected val mainComponentName: String? get() = getMainComponentName()

    protected open fun createReactActivityDelegate(): ReactActivityDelegate = ReactActivityDelegate(this, mainComponentName)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegate.onCreate()
    }

    override fun onResume() {
        super.onResume()
        delegate.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        delegate.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        delegate.onActivityResult(requestCode, resultCode, data)
    }

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) =
        delegate.requestPermissions(permissions, requestCode, listener)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}

open class ReactActivityDelegate(private val activity: ReactActivity, val mainComponentName: String?) {
    private var permissionListener: PermissionListener? = null
    private val reactContext get() = (activity.application as ReactApplication).reactHost.start()

    fun onCreate() { reactContext }
    fun onResume() = reactContext.onHostResume(activity)
    fun onDestroy() = reactContext.onHostDestroy(activity)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        reactContext.onActivityResult(activity, requestCode, resultCode, data)

    fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        permissionListener = listener
        activity.requestPermissions(permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The pending listener runs as soon as the result arrives and is dropped only when it
        // returns true.
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }
}
