/*
 * Drives JalrezaGeofenceMapManager and its views under Robolectric with the AMap TextureMapView.
 * Props are applied through updateProperties, as JS would send them, and the drawn circle, markers
 * and fitted camera are then checked on the map. Further tests cover how the interactive prop
 * switches gestures and press events. Others check that map privacy consent follows the live views
 * and host destruction, and that JalrezaGeofenceGeometry computes its bounds as expected.
 */
package com.jalreza.app

import android.os.SystemClock
import android.view.MotionEvent
import com.amap.api.maps.MapsInitializer
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalrezaGeofenceMapTest {
    private val controller = launch()
    private val activity = controller.get()
    /**
     * The activity's React host has exactly one view manager, the geofence map manager.
     */
    private val manager = activity.react.viewManagers.single() as JalrezaGeofenceMapManager
    private val context = ThemedReactContext(activity.react.currentReactContext!!, activity)

    private fun create(tag: Int) = manager.createView(tag, context)

    /**
     * Each geofence view holds its TextureMapView as the first child.
     */
    private fun JalrezaGeofenceMapView.map() = (getChildAt(0) as TextureMapView).map!!

    private fun set(view: JalrezaGeofenceMapView, vararg props: Pair<String, Any?>) =
        manager.updateProperties(view, Arguments.makeNativeMap(mapOf(*props)))

    /**
     * A down/up pair at (10, 10) on the map child counts as one tap.
     */
    private fun tap(view: JalrezaGeofenceMapView) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        view.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 10f, 10f, 0))
    }

    /**
     * Counts receiveEvent calls whose second argument is "topMapPress", the press event sent to
     * JS.
     */
    private fun presses() = activity.react.currentReactContext!!.jsCalls.count { it.method == "receiveEvent" && it.args[1] == "topMapPress" }

    @Test
    fun mapDataDrawsTheGeofenceAndFitsTheCamera() {
        val view = create(7)
        set(view, "mapData" to mapOf("latitude" to 31.23, "longitude" to 121.47, "radius" to 300))
        // The camera is fitted only after layout, so this 400×300 size becomes the camera's width
        // and height.
        view.layout(0, 0, 400, 300)
        settle { view.map().camera != null }
        val map = view.map()
        assertEquals(300.0, map.circles.single().radius, 0.0)
        assertEquals(LatLng(31.23, 121.47), map.circles.single().center)
        assertEquals(listOf("电梯位置"), map.markers.map { it.options.title })
        val camera = map.camera!!
        val bounds = JalrezaGeofenceGeometry(31.23, 121.47, 300.0).bounds()
        assertArrayEquals(bounds, doubleArrayOf(camera.bounds.southwest.latitude, camera.bounds.southwest.longitude,
            camera.bounds.northeast.latitude, camera.bounds.northeast.longitude), 1e-9)
        // The camera fits the geometry's bounds to the view size with 24 px of padding.
        assertEquals(listOf(400, 300, 24), listOf(camera.width, camera.height, camera.padding))

        set(view, "mapData" to mapOf("latitude" to 31.23, "longitude" to 121.47, "radius" to 300,
            "currentLatitude" to 31.25, "currentLongitude" to 121.47))
        val current = map.markers.single { it.options.title == "我的位置" }
        assertNotNull(current.options.icon)
        // A current position north of the fence pushes the northeast latitude past the fence-only
        // bound.
        assertTrue(map.camera!!.bounds.northeast.latitude > bounds[2])

        set(view, "mapData" to mapOf("latitude" to 31.23, "longitude" to 121.47, "radius" to -3))
        // A negative radius is drawn with the default of 500 m.
        assertEquals(500.0, map.circles.single().radius, 0.0)
        set(view, "mapData" to mapOf("latitude" to 86.0, "longitude" to 121.47))
        // With latitude 86, nothing is drawn: no circle and no markers remain.
        assertTrue(map.circles.isEmpty() && map.markers.isEmpty())
        manager.onDropViewInstance(view)
    }

    @Test
    fun interactiveSwitchesGesturesAndTapsReachJsOnlyWhenOff() {
        val view = create(8)
        val settings = view.map().uiSettings
        tap(view)
        assertEquals(1, presses())
        set(view, "interactive" to true)
        assertTrue(settings.isScrollGesturesEnabled && settings.isZoomGesturesEnabled)
        assertFalse(settings.isRotateGesturesEnabled || settings.isTiltGesturesEnabled)
        tap(view)
        assertEquals(1, presses())
        set(view, "interactive" to null)
        assertFalse(settings.isScrollGesturesEnabled || settings.isZoomGesturesEnabled)
        manager.onDropViewInstance(view)
    }

    @Test
    fun privacyConsentFollowsTheLiveViewsAndHostDestroyDisposes() {
        // Consent stays granted while any view is alive. Destroying the host revokes it and
        // removes the map from the remaining view.
        val first = create(1)
        val second = create(2)
        assertTrue(MapsInitializer.privacyAgree)
        assertEquals("YOUR_AMAP_API_KEY", MapsInitializer.apiKey)
        manager.onDropViewInstance(first)
        assertTrue(MapsInitializer.privacyAgree)
        controller.pause().stop().destroy()
        assertFalse(MapsInitializer.privacyAgree)
        assertEquals(0, second.childCount)
        manager.onDropViewInstance(second)
        assertFalse(MapsInitializer.privacyAgree)
    }

    @Test
    fun geometryBoundsSpanClampAndCurrentPosition() {
        // 1110 m is 0.01° of latitude, padded by 20%; at 60° a longitude degree is half as long.
        val plain = JalrezaGeofenceGeometry(60.0, 10.0, 1110.0).bounds()
        assertArrayEquals(doubleArrayOf(59.988, 9.976, 60.012, 10.024), plain, 1e-6)
        // Near the edges the bounds clamp to 85° latitude and 180° longitude.
        val clamped = JalrezaGeofenceGeometry(84.99, 179.99, 5000.0).bounds()
        assertEquals(85.0, clamped[2], 0.0)
        assertEquals(180.0, clamped[3], 0.0)
        // The box reaches the current point on each axis and is then padded by 20%. Latitude 0.5
        // becomes 0.6, and longitude 0.25 becomes 0.3, since 0.25 is far wider than 111 m.
        val outside = JalrezaGeofenceGeometry(0.0, 0.0, 111.0, currentLatitude = 0.5, currentLongitude = -0.25).bounds()
        assertArrayEquals(doubleArrayOf(-0.6, -0.3, 0.6, 0.3), outside, 1e-9)
        // A current position at latitude 90 is not counted as a current position.
        assertFalse(JalrezaGeofenceGeometry(0.0, 0.0, 111.0, currentLatitude = 90.0, currentLongitude = 0.0).hasCurrent())
        assertFalse(JalrezaGeofenceGeometry(0.0, 0.0, Double.NaN).valid())
    }
}
