// Stand-in for React Native's com.facebook.react.defaults entry points, which no registry here
// serves. There is no renderer, so fabricEnabled is only carried along.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object DefaultReactHost {
    fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost = ReactHost(context, packages)
}

object DefaultNewArchitectureEntryPoint {
    val fabricEnabled: Boolean = true
}

class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String?,
    val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
