/*
 * Checks that CoordinateUtil.transformFromWGSToGCJ rewrites a Location in place: a Beijing fix
 * moves to the GCJ-02 datum within 0.0002 degrees, while a Paris fix keeps exactly the same
 * coordinates.
 */
package com.quadabex.fellow.util

import android.location.Location
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoordinateUtilTest {

    private fun fix(lat: Double, lng: Double) = Location("gps").apply { latitude = lat; longitude = lng }

    @Test
    fun aGpsFixInChinaMovesToTheMapDatumAndOneAbroadStays() {
        // Beijing: WGS-84 39.91359,116.39775 is GCJ-02 39.91500,116.40400 (about 140 m north, 530 m east)
        val beijing = fix(39.91359, 116.39775)
        CoordinateUtil.transformFromWGSToGCJ(beijing)
        assertEquals(39.91500, beijing.latitude, 0.0002)
        assertEquals(116.40400, beijing.longitude, 0.0002)

        val paris = fix(48.8566, 2.3522)
        CoordinateUtil.transformFromWGSToGCJ(paris)
        // A tolerance of 0.0 means a fix outside China must be left untouched.
        assertEquals(48.8566, paris.latitude, 0.0)
        assertEquals(2.3522, paris.longitude, 0.0)
    }
}
