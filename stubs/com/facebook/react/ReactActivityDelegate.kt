/*
 * Stand-in for React Native's ReactActivityDelegate: builds the React instance of the
 * application's ReactNativeHost when the activity is created and passes the activity's
 * lifecycle, results and intents to it.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, open val mainComponentName: String?) {
    open val reactInstanceManager: ReactInstanceManager
        get() = (activity.application as ReactApplication).reactNativeHost.reactInstanceManager

    open fun onCreate(savedInstanceState: Bundle?) {
        reactInstanceManager.createReactContext()
    }

    open fun onResume() = reactInstanceManager.onHostResume(activity)

    open fun onPause() {
        reactInstanceManager.onHostPause()
    }

    open fun onDestroy() {
        reactInstanceManager.onHostDestroy()
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        reactInstanceManager.onActivityResult(activity, requestCode, resultCode, data)
    }

    open fun onNewIntent(intent: Intent) {
        reactInstanceManager.onNewIntent(intent)
    }
}
