/*
 * Stand-in for React Native's host types (com.facebook.react): ReactPackage, ReactApplication,
 * ReactHost, ReactNativeHost, PackageList and ReactInstanceManager. The instance manager builds
 * the packages' native modules and view managers once and hands the host activity's lifecycle,
 * results and intents to the React context. No JavaScript runs.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(context: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost
}

/** The bridgeless host of the new architecture, which this app leaves off. */
interface ReactHost

abstract class ReactNativeHost(val application: Application) {
    val reactInstanceManager: ReactInstanceManager by lazy { ReactInstanceManager(application) { getPackages() } }

    abstract fun getPackages(): List<ReactPackage>

    open fun getJSMainModuleName(): String = "index.android"

    abstract fun getUseDeveloperSupport(): Boolean
}

/** The packages that autolinking finds in node_modules: none are linked into this build. */
class PackageList(host: ReactNativeHost) {
    val packages = ArrayList<ReactPackage>()
}

class ReactInstanceManager(
    private val application: Application,
    private val packages: () -> List<ReactPackage>,
) {
    var currentReactContext: ReactApplicationContext? = null
        private set
    val nativeModules = LinkedHashMap<String, NativeModule>()
    val viewManagers = ArrayList<ViewManager<*, *>>()

    fun createReactContext(): ReactApplicationContext = currentReactContext
        ?: ReactApplicationContext(application).also { context ->
            currentReactContext = context
            packages().forEach { reactPackage ->
                reactPackage.createNativeModules(context).forEach { nativeModules[it.getName()] = it }
                viewManagers.addAll(reactPackage.createViewManagers(context))
            }
        }

    fun onHostResume(activity: Activity) = createReactContext().onHostResume(activity)

    fun onHostPause() = currentReactContext?.onHostPause()

    fun onHostDestroy() = currentReactContext?.onHostDestroy()

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)

    fun onNewIntent(intent: Intent) = currentReactContext?.onNewIntent(intent)
}
