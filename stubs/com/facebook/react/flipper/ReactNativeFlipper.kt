/*
 * Stand-in for React Native's Flipper hook: Flipper is a desktop debugger that does not run here,
 * so initializing it does nothing.
 */
package com.facebook.react.flipper

import android.content.Context
import com.facebook.react.ReactInstanceManager

object ReactNativeFlipper {
    @JvmStatic
    fun initializeFlipper(context: Context, reactInstanceManager: ReactInstanceManager) = Unit
}
