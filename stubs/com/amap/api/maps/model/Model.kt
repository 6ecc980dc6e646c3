/*
 * Stand-in for the AMap SDK's overlay model (com.amap.api.maps.model): coordinates, bounds, and
 * the circle and marker options that the map keeps.
 */
package com.amap.api.maps.model

import android.graphics.Bitmap

data class LatLng(val latitude: Double, val longitude: Double)

data class LatLngBounds(val southwest: LatLng, val northeast: LatLng)

class BitmapDescriptor internal constructor(val bitmap: Bitmap) {
    fun recycle() = bitmap.recycle()
}

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap)
}

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius = 0.0
        private set
    var strokeColor = 0
        private set
    var strokeWidth = 0f
        private set
    var fillColor = 0
        private set
    var strokeDottedLineType = -1
        private set

    fun center(value: LatLng) = apply { center = value }

    fun radius(value: Double) = apply { radius = value }

    fun strokeColor(value: Int) = apply { strokeColor = value }

    fun strokeWidth(value: Float) = apply { strokeWidth = value }

    fun fillColor(value: Int) = apply { fillColor = value }

    fun setStrokeDottedLineType(value: Int) = apply { strokeDottedLineType = value }
}

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set
    var anchorU = 0.5f
        private set
    var anchorV = 1f
        private set
    var zIndex = 0f
        private set

    fun position(value: LatLng) = apply { position = value }

    fun title(value: String) = apply { title = value }

    fun icon(value: BitmapDescriptor?) = apply { icon = value }

    fun anchor(u: Float, v: Float) = apply {
        anchorU = u
        anchorV = v
    }

    fun zIndex(value: Float) = apply { zIndex = value }
}

/**
 * This Marker only holds its options, unlike the SDK's Marker, which is a live overlay with
 * methods such as setPosition and remove.
 */
class Marker internal constructor(val options: MarkerOptions)
