/*
 * Registers the native geofence map view with React Native and passes the mapData and interactive
 * props into it. Native topMapPress events reach JavaScript as the onMapPress prop, and each
 * dropped view is disposed.
 */
package com.jalreza.app

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class JalrezaGeofenceMapManager : SimpleViewManager<JalrezaGeofenceMapView>() {
    override fun getName(): String = "JalrezaGeofenceMap"

    override fun createViewInstance(context: ThemedReactContext): JalrezaGeofenceMapView =
        JalrezaGeofenceMapView(context)

    /**
     * Maps the native event name to the JavaScript callback prop that receives it.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        mutableMapOf("topMapPress" to mapOf("registrationName" to "onMapPress"))

    @ReactProp(name = "mapData")
    fun setMapData(view: JalrezaGeofenceMapView, value: ReadableMap?) {
        view.setMapData(value)
    }

    /**
     * When the prop is absent or reset, interactive is false.
     */
    @ReactProp(name = "interactive", defaultBoolean = false)
    fun setInteractive(view: JalrezaGeofenceMapView, value: Boolean) {
        view.setInteractive(value)
    }

    override fun onDropViewInstance(view: JalrezaGeofenceMapView) {
        // Releases the view's own resources when React removes it, before the base class cleanup
        // runs.
        view.dispose()
        super.onDropViewInstance(view)
    }
}
