/*
 * Holds a point as latitude and longitude doubles.
 */
package com.quadabex.fellow.model

data class LatLng(val lat:Double, val lng:Double)
