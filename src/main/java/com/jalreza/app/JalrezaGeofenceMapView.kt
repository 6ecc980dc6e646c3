/*
 * Shows a geofence on an AMap map inside a React Native view: a circle of a given radius around a
 * center point, a marker at that center, and an optional blue dot for the current position.
 * setMapData parses props into a geometry, drawGeometry redraws the overlays, and fitGeometry
 * moves the camera to the geometry's bounds once the view has a size. A counter in the companion
 * sets the SDK privacy flags for the first live view and withdraws consent after the last. dispose
 * tears down the map, the listener and the icon exactly once, and taps reach JavaScript as
 * topMapPress only while gestures are off.
 */
package com.jalreza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.widget.FrameLayout
import android.widget.TextView

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.apis.utils.core.api.AMapUtilCoreApi
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter

class JalrezaGeofenceMapView(context: ThemedReactContext) :
    FrameLayout(context),
    LifecycleEventListener {
    companion object {
        private const val AMAP_KEY = "YOUR_AMAP_API_KEY"

        // Number of live map views; privacy consent is set up for the first and withdrawn after the last.
        private var activeViews = 0

        /**
         * Sets the collection switches, key and privacy consent only when the count goes from 0 to
         * 1. Every call increments the count, so each call must be paired with one releasePrivacy.
         */
        private fun acquirePrivacy(context: ThemedReactContext) {
            if (activeViews == 0) {
                AMapUtilCoreApi.setCollectInfoEnable(false)
                AMapUtilCoreApi.setCollectIPEnable(false)
                MapsInitializer.setProtocol(MapsInitializer.HTTPS)
                MapsInitializer.setApiKey(AMAP_KEY)
                MapsInitializer.updatePrivacyShow(context, true, true)
                MapsInitializer.updatePrivacyAgree(context, true)
            }
            activeViews++
        }

        /**
         * Consent is withdrawn only when the count returns to zero. For example, with two views
         * open, disposing one leaves the count at 1 and consent in place.
         */
        private fun releasePrivacy(context: ThemedReactContext) {
            activeViews--
            if (activeViews == 0) {
                MapsInitializer.updatePrivacyAgree(context, false)
            }
        }
    }

    private val reactContext = context
    private var mapView: TextureMapView? = null
    private var map: AMap? = null
    private var geometry: JalrezaGeofenceGeometry? = null
    private var interactive = false
    private var disposed = false
    /**
     * Set only after acquirePrivacy succeeds, so disposeMap gives back the shared count at most
     * once per view, and never for a view that did not take it.
     */
    private var privacyAcquired = false
    private var blueDot: BitmapDescriptor? = null

    init {
        context.addLifecycleEventListener(this)
        // With a blank key no map is created, a static message fills the view, and privacyAcquired
        // stays false.
        if (AMAP_KEY.isBlank()) {
            addView(TextView(context).apply {
                text = "地图暂不可用，请联系管理员"
                gravity = android.view.Gravity.CENTER
            }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            try {
                acquirePrivacy(context)
                privacyAcquired = true
                blueDot = createBlueDot()
                val nextMapView = TextureMapView(context)
                addView(nextMapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                // onCreate must run before the map is read from the view, and onResume then starts
                // it rendering.
                nextMapView.onCreate(null)
                map = nextMapView.map
                nextMapView.onResume()
                mapView = nextMapView
                val nextMap = map
                if (nextMap != null) {
                    nextMap.isMyLocationEnabled = false
                    nextMap.uiSettings.isMyLocationButtonEnabled = false
                    nextMap.uiSettings.setZoomControlsEnabled(false)
                    nextMap.setOnMapClickListener { emitPress() }
                    nextMap.setOnMarkerClickListener {
                        emitPress()
                        true
                    }
                    // Overlays are drawn again once the map finishes loading, which covers data
                    // that arrived before the load.
                    nextMap.setOnMapLoadedListener { drawGeometry() }
                }
                // Applies the initial gesture state, so a new view starts non-interactive until
                // the prop says otherwise.
                setInteractive(false)
            } catch (_: Exception) {
                // Any failure during setup undoes the partial work, including the privacy count,
                // then shows a failure message in place of the map.
                disposeMap()
                addView(TextView(context).apply {
                    text = "地图加载失败，请稍后重试"
                    gravity = android.view.Gravity.CENTER
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
    }

    /**
     * Draws a 40 px white disc of radius 19 with a blue disc of radius 14 on top, giving the
     * ringed dot used as the current-position icon.
     */
    private fun createBlueDot(): BitmapDescriptor {
        val size = 40
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 1f, paint)
        paint.color = Color.rgb(47, 124, 255)
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 6f, paint)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Taps are reported only while gestures are disabled and the view is not disposed, so taps on
     * an interactive map send no event.
     */
    private fun emitPress() {
        if (!interactive && !disposed) {
            reactContext.getJSModule(RCTEventEmitter::class.java)
                .receiveEvent(id, "topMapPress", Arguments.createMap())
        }
    }

    /**
     * Returns null for absent, null, non-numeric, NaN or infinite entries, so callers treat all of
     * these as missing.
     */
    private fun number(value: ReadableMap, key: String): Double? {
        if (!value.hasKey(key) || value.isNull(key) || value.getType(key) != ReadableType.Number) {
            return null
        }
        val result = value.getDouble(key)
        return if (result.isFinite()) result else null
    }

    /**
     * A missing latitude or longitude clears the geometry. A radius that is missing or not
     * positive becomes 500, e.g. radius -3 yields 500. The result is kept only if valid() accepts
     * it, and the overlays are redrawn either way.
     */
    fun setMapData(value: ReadableMap?) {
        geometry = value?.let {
            val latitude = number(it, "latitude") ?: return@let null
            val longitude = number(it, "longitude") ?: return@let null
            val radius = number(it, "radius")?.takeIf { item -> item > 0 } ?: 500.0
            JalrezaGeofenceGeometry(
                latitude = latitude,
                longitude = longitude,
                radius = radius,
                currentLatitude = number(it, "currentLatitude"),
                currentLongitude = number(it, "currentLongitude"),
            ).takeIf { item -> item.valid() }
        }
        drawGeometry()
    }

    fun setInteractive(value: Boolean) {
        interactive = value
        map?.uiSettings?.apply {
            isScrollGesturesEnabled = value
            isZoomGesturesEnabled = value
            // Rotation and tilt stay off in both modes; only scroll and zoom follow the flag.
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }
    }

    private fun drawGeometry() {
        val currentMap = map ?: return
        // Clearing first removes the earlier overlays, so a null geometry leaves an empty map.
        currentMap.clear()
        val nextGeometry = geometry ?: return
        val center = LatLng(nextGeometry.latitude, nextGeometry.longitude)
        currentMap.addCircle(CircleOptions()
            .center(center)
            .radius(nextGeometry.radius)
            .strokeColor(Color.rgb(47, 124, 255))
            .strokeWidth(4f)
            .fillColor(Color.argb(28, 47, 124, 255))
            .setStrokeDottedLineType(0))
        currentMap.addMarker(MarkerOptions().position(center).title("电梯位置"))
        // The position marker is added only when hasCurrent() holds, which the non-null assertions
        // rely on. The centered anchor puts the middle of the dot on the coordinate, and zIndex 2
        // raises it over lower overlays.
        if (nextGeometry.hasCurrent()) {
            currentMap.addMarker(MarkerOptions()
                .position(LatLng(nextGeometry.currentLatitude!!, nextGeometry.currentLongitude!!))
                .title("我的位置")
                .icon(blueDot)
                .anchor(0.5f, 0.5f)
                .zIndex(2f))
        }
        fitGeometry()
    }

    private fun fitGeometry() {
        val nextGeometry = geometry ?: return
        // Bounds cannot be fitted into a zero size, so the move is skipped here and repeated from
        // onSizeChanged once the view has dimensions.
        if (width <= 0 || height <= 0) return
        val bounds = nextGeometry.bounds()
        // The bounds array is read as southwest latitude and longitude, then northeast latitude
        // and longitude. It is fitted into the view's pixel size with 24 px padding.
        map?.moveCamera(CameraUpdateFactory.newLatLngBounds(
            LatLngBounds(LatLng(bounds[0], bounds[1]), LatLng(bounds[2], bounds[3])),
            width,
            height,
            24,
        ))
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The map child is measured and laid out to the exact new size here rather than waiting
        // for a layout pass.
        mapView?.apply {
            measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
            )
            layout(0, 0, w, h)
        }
        // Posted so that the camera fit runs after the size change has been applied.
        post { fitGeometry() }
    }

    override fun onHostResume() {
        // After dispose there is no map view, and the flag also blocks a late resume.
        if (!disposed) mapView?.onResume()
    }

    override fun onHostPause() {
        mapView?.onPause()
    }

    override fun onHostDestroy() {
        dispose()
    }

    private fun disposeMap() {
        map?.clear()
        map = null
        mapView?.apply {
            onPause()
            onDestroy()
            this@JalrezaGeofenceMapView.removeView(this)
        }
        mapView = null
        if (privacyAcquired) {
            privacyAcquired = false
            releasePrivacy(reactContext)
        }
    }

    fun dispose() {
        // Only the first call detaches the lifecycle listener, destroys the map and recycles the
        // dot icon. emitPress also checks the flag, so no event is sent afterwards.
        if (disposed) return
        disposed = true
        geometry = null
        reactContext.removeLifecycleEventListener(this)
        disposeMap()
        blueDot?.recycle()
        blueDot = null
    }
}
