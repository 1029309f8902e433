package com.velsarel.wallet

object RidePickupRules {
    /** Round a map-pin tap to six decimal places, or null if it's out of range. */
    fun pin(lat: Double, lng: Double): Pair<Double, Double>? {
        // Bounds are inclusive, so exactly ±90 and ±180 pass.
        if (lat.isNaN() || lng.isNaN() || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        // One millionth of a degree is about 0.11 m of latitude.
        fun round6(v: Double) = Math.round(v * 1_000_000) / 1_000_000.0
        return round6(lat) to round6(lng)
    }

    /** City trips ask for a boarding point when booking. */
    fun asksAtBooking(trip: RideTrip): Boolean = trip.isCity
}
