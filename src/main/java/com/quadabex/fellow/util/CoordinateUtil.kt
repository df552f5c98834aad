/*
 * Converts GPS (WGS-84) coordinates into the GCJ-02 datum used by maps in mainland China, keeping
 * no state between calls. The Location overload passes its latitude and longitude to the pair
 * overload and writes the result back into the same object. The pair overload first returns points
 * outside a rough box around China unchanged. Otherwise it adds two trigonometric offsets,
 * computed from the distance to 105°E, 35°N and converted from metres to degrees.
 */
package com.quadabex.fellow.util

import android.location.Location
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS-84 (GPS) to GCJ-02 (the offset datum used by maps in mainland China).
 */
object CoordinateUtil {

    // Krasovsky 1940 ellipsoid: semi-major axis and eccentricity squared
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    /**
     * Moves the location's latitude and longitude in place; points outside China are unchanged.
     */
    @JvmStatic
    fun transformFromWGSToGCJ(location: Location) {
        // The pair is ordered (latitude, longitude), which is the order this destructuring
        // expects.
        val (lat, lng) = transformFromWGSToGCJ(location.latitude, location.longitude)
        location.latitude = lat
        location.longitude = lng
    }

    /**
     * Returns (latitude, longitude) in GCJ-02.
     */
    @JvmStatic
    fun transformFromWGSToGCJ(wgLat: Double, wgLng: Double): Pair<Double, Double> {
        if (outOfChina(wgLat, wgLng)) {
            return wgLat to wgLng
        }
        // x is longitude minus 105 and y is latitude minus 35. For 39.9°N, 116.4°E that gives x =
        // 11.4 and y = 4.9.
        var dLat = transformLat(wgLng - 105.0, wgLat - 35.0)
        var dLng = transformLng(wgLng - 105.0, wgLat - 35.0)
        val radLat = wgLat / 180.0 * PI
        var magic = sin(radLat)
        // magic becomes 1 − e²·sin²φ, which both radii below use.
        magic = 1 - EE * magic * magic
        val sqrtMagic = sqrt(magic)
        // Divides each metre offset by the metres in one degree. Latitude uses the meridian radius
        // a(1−e²)/(1−e²sin²φ)^1.5; longitude uses a/√(1−e²sin²φ)·cosφ.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI)
        dLng = (dLng * 180.0) / (A / sqrtMagic * cos(radLat) * PI)
        return (wgLat + dLat) to (wgLng + dLng)
    }

    private fun outOfChina(lat: Double, lng: Double): Boolean {
        // A plain rectangle test: longitude 140 is above 137.8347, so that point counts as outside
        // and is not shifted.
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271
    }

    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }

    private fun transformLng(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x))
        ret += (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }
}
