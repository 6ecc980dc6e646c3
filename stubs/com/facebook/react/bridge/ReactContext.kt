/*
 * Stand-in for React Native's ReactContext, ReactApplicationContext and UiThreadUtil: the context
 * knows the current activity, hands the host's lifecycle and activity results to the listeners
 * that modules register, and records what native code sends to JavaScript in jsCalls.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** One call that native code made on a JavaScript module. */
data class JavaScriptCall(val module: String, val method: String, val args: List<Any?>)

open class ReactContext(base: Context) : ContextWrapper(base) {
    private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
    private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
    val jsCalls = CopyOnWriteArrayList<JavaScriptCall>()

    open var currentActivity: Activity? = null
        protected set

    open fun addLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleListeners.add(listener)
    }

    open fun removeLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleListeners.remove(listener)
    }

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityListeners.add(listener)
    }

    open fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            jsCalls.add(JavaScriptCall(type.simpleName, method.name, args?.toList().orEmpty()))
            null
        })

    fun onHostResume(activity: Activity) {
        currentActivity = activity
        lifecycleListeners.forEach { it.onHostResume() }
    }

    fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }

    fun onHostDestroy() {
        currentActivity = null
        lifecycleListeners.forEach { it.onHostDestroy() }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        activityListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    fun onNewIntent(intent: Intent) = activityListeners.forEach { it.onNewIntent(intent) }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)

object UiThreadUtil {
    /** Runs on the main looper later, as React Native does, even when called from it. */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
