// Stand-in for React Native's com.facebook.react.modules.core types, which no registry here serves:
// the device event emitter JavaScript listens to, and the permission hooks of ReactActivity.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}

fun interface PermissionListener {
    /** Returns true when this listener handled the result and can be dropped. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}

interface PermissionAwareActivity {
    fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?)
}
