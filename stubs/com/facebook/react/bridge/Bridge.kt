/*
 * Stand-in for React Native's bridge (com.facebook.react.bridge): the native module, promise,
 * listener and JavaScript module types that the app's modules use. JavaScript is not run here.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface NativeModule {
    fun getName(): String
}

interface JavaScriptModule

/** Marks a native module method that JavaScript may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}

/** The JavaScript side of a promise: records what it was settled with. */
class PromiseImpl : Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    override fun resolve(value: Any?) = settle(value, null, null)

    override fun reject(code: String, message: String?) = settle(null, code, message)

    override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code, message)

    private fun settle(value: Any?, code: String?, message: String?) {
        check(!settled) { "Promise settled twice" }
        settled = true
        this.value = value
        this.code = code
        this.message = message
    }
}

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
    fun onNewIntent(intent: Intent)
}

abstract class BaseActivityEventListener : ActivityEventListener {
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

    override fun onNewIntent(intent: Intent) = Unit
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    /** Constants that JavaScript reads from the module once. */
    open fun getConstants(): Map<String, Any?>? = null
}
