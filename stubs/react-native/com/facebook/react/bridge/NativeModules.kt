// Stand-in for React Native's native-module types (com.facebook.react.bridge), which no registry
// here serves: modules named by getName(), methods marked @ReactMethod, promises that settle once.
package com.facebook.react.bridge

import java.util.concurrent.atomic.AtomicBoolean

interface NativeModule {
    fun getName(): String
    fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null
    override fun invalidate() = Unit
}

/** Marks a method JavaScript may call; kept at run time so callers can find it by reflection. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String?, message: String?) = reject(code, message, null)
    fun reject(code: String?, message: String?, throwable: Throwable?)
}

/** A promise handing its first result to one of two callbacks; later results are ignored. */
class PromiseImpl(
    private val onResolve: (Any?) -> Unit,
    private val onReject: (code: String?, message: String?, throwable: Throwable?) -> Unit,
) : Promise {
    private val settled = AtomicBoolean()

    override fun resolve(value: Any?) {
        if (settled.compareAndSet(false, true)) onResolve(value)
    }

    override fun reject(code: String?, message: String?, throwable: Throwable?) {
        if (settled.compareAndSet(false, true)) onReject(code, message, throwable)
    }
}
