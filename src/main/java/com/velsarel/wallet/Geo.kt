/*
 * Converts two latitude/longitude points in degrees to a straight-line surface distance in metres,
 * treating the earth as a sphere of radius 6,371 km.
 */
package com.velsarel.wallet

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    /** Haversine great-circle metres between two lat/lng points. */
    fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = 6371000.0 // earth radius (m)
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        // Here asin(sqrt(a)) is half the central angle, so doubling it times r gives the arc
        // length; points one degree of latitude apart come out near 111,195 m.
        return 2 * r * asin(sqrt(a))
    }
}
