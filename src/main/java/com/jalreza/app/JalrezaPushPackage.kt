/*
 * Registers JalrezaPushModule with React Native through the ReactPackage interface.
 */
package com.jalreza.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Adds only the push module and no view managers.
 */
class JalrezaPushPackage : ReactPackage {
    /**
     * Each call constructs a new JalrezaPushModule, which takes over JalrezaAndroidPush.changed.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(JalrezaPushModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
