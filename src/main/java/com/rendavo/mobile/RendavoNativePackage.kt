/*
 * Lists the two native modules React Native builds for each application context, each given that
 * context, and no view managers, since the app adds no native views through this package.
 */
package com.rendavo.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the app's own native modules, which autolinking does not find.
 */
class RendavoNativePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AndroidCaptureModule(reactContext), SecureTokenModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
