/*
 * Application entry point that builds the React Native host from the autolinked packages plus
 * RendavoNativePackage, and sets up the capture runtime when the process starts.
 */
package com.rendavo.mobile

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.rendavo.mobile.capture.CaptureRuntime

class MainApplication : Application(), ReactApplication {
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packages = PackageList(this).packages.apply {
        // Packages that cannot be autolinked yet can be added manually here
        add(RendavoNativePackage())
      },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // Runs before loadReactNative, so the capture runtime is set up before React Native loads.
    CaptureRuntime.initialize(this)
    loadReactNative(this)
  }
}
