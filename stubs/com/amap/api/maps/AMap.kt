/*
 * Stand-in for the AMap map SDK (com.amap.api.maps), a renderer backed by a map service that does
 * not run here. TextureMapView is a real View that draws nothing; its AMap keeps the overlays,
 * camera, settings and listeners it is given, reports the map loaded once the view has resumed,
 * and turns a tap on the view into a map click. MapsInitializer keeps the key and privacy flags.
 */
package com.amap.api.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions

class AMap internal constructor() {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    fun interface OnMapLoadedListener {
        fun onMapLoaded()
    }

    val uiSettings = UiSettings()
    val circles = ArrayList<CircleOptions>()
    val markers = ArrayList<Marker>()
    var camera: CameraUpdate? = null
        private set
    var isMyLocationEnabled = false
    var mapClickListener: OnMapClickListener? = null
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var mapLoadedListener: OnMapLoadedListener? = null
        private set

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setOnMapLoadedListener(listener: OnMapLoadedListener?) {
        mapLoadedListener = listener
    }

    fun addCircle(options: CircleOptions) {
        circles.add(options)
    }

    fun addMarker(options: MarkerOptions) = Marker(options).also { markers.add(it) }

    fun moveCamera(update: CameraUpdate) {
        camera = update
    }

    fun clear() {
        circles.clear()
        markers.clear()
    }
}

class UiSettings internal constructor() {
    var isMyLocationButtonEnabled = true
    var isScrollGesturesEnabled = true
    var isZoomGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    private var zoomControlsEnabled = true

    fun setZoomControlsEnabled(enabled: Boolean) {
        zoomControlsEnabled = enabled
    }

    fun isZoomControlsEnabled() = zoomControlsEnabled
}

/** Fits bounds into a width and height in pixels, less padding on each side. */
class CameraUpdate internal constructor(val bounds: LatLngBounds, val width: Int, val height: Int, val padding: Int)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) =
        CameraUpdate(bounds, width, height, padding)
}

object MapsInitializer {
    const val HTTPS = 2
    var apiKey = ""
        private set
    var protocol = 1
        private set
    var privacyContains = false
        private set
    var privacyShow = false
        private set
    var privacyAgree = false
        private set

    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }

    @JvmStatic
    fun setProtocol(value: Int) {
        protocol = value
    }

    @JvmStatic
    fun updatePrivacyShow(context: Context, contains: Boolean, show: Boolean) {
        privacyContains = contains
        privacyShow = show
    }

    @JvmStatic
    fun updatePrivacyAgree(context: Context, agree: Boolean) {
        privacyAgree = agree
    }
}

class TextureMapView(context: Context) : View(context) {
    private var amap: AMap? = null
    private var loaded = false

    val map: AMap? get() = amap

    fun onCreate(savedInstanceState: Bundle?) {
        amap = AMap()
    }

    fun onResume() {
        Handler(Looper.getMainLooper()).post {
            val current = amap ?: return@post
            if (!loaded) {
                loaded = true
                current.mapLoadedListener?.onMapLoaded()
            }
        }
    }

    fun onPause() = Unit

    fun onDestroy() {
        amap = null
    }

    /** A tap is placed inside the camera's bounds in proportion to where it falls on the view. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val current = amap ?: return false
        if (event.action == MotionEvent.ACTION_UP) {
            val bounds = current.camera?.bounds
            val point = if (bounds == null) LatLng(0.0, 0.0) else LatLng(
                bounds.northeast.latitude - event.y / height * (bounds.northeast.latitude - bounds.southwest.latitude),
                bounds.southwest.longitude + event.x / width * (bounds.northeast.longitude - bounds.southwest.longitude),
            )
            current.mapClickListener?.onMapClick(point)
        }
        return true
    }
}
