// Stand-in for React Native's application-side types (com.facebook.react), which no registry here
// serves. ReactHost creates one ReactApplicationContext and every package's native modules on start().
package com.facebook.react

import android.app.Application
import android.content.Context
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactHost internal constructor(
    private val context: Context,
    private val packages: List<ReactPackage>,
) {
    var currentReactContext: ReactApplicationContext? = null
        private set

    /** Creates the context and the packages' modules on the first call; later calls return it. */
    fun start(): ReactApplicationContext =
        currentReactContext ?: ReactApplicationContext(context).also { reactContext ->
            packages.forEach { reactContext.addNativeModules(it.createNativeModules(reactContext)) }
            currentReactContext = reactContext
        }
}

interface ReactApplication {
    val reactHost: ReactHost
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** Autolinked packages: none here. */
class PackageList(application: Application) {
    val packages: MutableList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
    /** React Native loads its native libraries here; the stand-in has none, and its host starts with the first activity. */
    fun loadReactNative(context: Context) = Unit
}
