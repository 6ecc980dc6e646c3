/*
 * Adds the geofence map to React Native. It supplies no native modules, only one view manager,
 * created anew on each call.
 */
package com.jalreza.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class JalrezaGeofenceMapPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        emptyList()

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(JalrezaGeofenceMapManager())
}
