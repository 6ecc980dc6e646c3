/*
 * Describes a circular geofence by its centre and a radius in metres, optionally with a current
 * position, and derives a latitude/longitude bounding box around them. Latitude is limited to ±85
 * degrees throughout.
 */
package com.jalreza.app

import kotlin.math.abs
import kotlin.math.cos

data class JalrezaGeofenceGeometry(
    val latitude: Double,
    val longitude: Double,
    val radius: Double,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null
) {
    /**
     * The radius must be finite and strictly positive, so 0 or a negative value is invalid.
     */
    fun valid(): Boolean =
        coordinateValid(latitude, longitude) &&
            !radius.isInfinite() &&
            !radius.isNaN() &&
            radius > 0

    fun hasCurrent(): Boolean =
        currentLatitude != null &&
            currentLongitude != null &&
            coordinateValid(currentLatitude, currentLongitude)

    // Converts the radius in metres to degrees (about 111 km per degree) and pads the span by 20%.
    fun bounds(): DoubleArray {
        val radiusLatitude = radius / 111_000.0
        // The span is the larger of the radius and the gap to the current position, so the box
        // holds both.
        val spanLatitude =
            maxOf(radiusLatitude, if (hasCurrent()) abs(currentLatitude!! - latitude) else 0.0) * 1.2
        // Degrees of longitude shrink by cos(latitude). At 60° cos is 0.5, so a 1110 m radius
        // gives 0.02° of longitude against 0.01° of latitude.
        val radiusLongitude = radius / (111_000.0 * cos(Math.toRadians(latitude)))
        val spanLongitude =
            maxOf(radiusLongitude, if (hasCurrent()) abs(currentLongitude!! - longitude) else 0.0) * 1.2
        // Returns south, west, north, east in that order, clamped to ±85 and ±180.
        return doubleArrayOf(
            maxOf(-85.0, latitude - spanLatitude),
            maxOf(-180.0, longitude - spanLongitude),
            minOf(85.0, latitude + spanLatitude),
            minOf(180.0, longitude + spanLongitude)
        )
    }

    companion object {
        fun coordinateValid(latitude: Double, longitude: Double): Boolean =
            !latitude.isInfinite() &&
                !latitude.isNaN() &&
                !longitude.isInfinite() &&
                !longitude.isNaN() &&
                abs(latitude) <= 85.0 &&
                abs(longitude) <= 180.0
    }
}
