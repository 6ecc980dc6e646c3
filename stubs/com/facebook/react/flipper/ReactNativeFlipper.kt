/*
 * Stand-in for React Native's Flipper hook: Flipper is a desktop debugger that does not run here,
 * so this only notes that the app asked for it.
 */
package com.facebook.react.flipper

import android.content.Context
import com.facebook.react.ReactInstanceManager

object ReactNativeFlipper {
    var initialized = false
        private set

    @JvmStatic
    fun initializeFlipper(context: Context, reactInstanceManager: ReactInstanceManager) {
        initialized = true
    }
}
