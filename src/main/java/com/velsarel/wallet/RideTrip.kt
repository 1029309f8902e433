package com.velsarel.wallet

import org.json.JSONObject

/** A ride trip as returned by the API. */
data class RideTrip(
    val id: Int,
    val fromTown: String,
    val toTown: String,
    val tripDate: String?,
    val totalSeats: Int?,
    val seatsAvailable: Int?,
    val seatPriceCents: Int?,
    val description: String?,
    val estimatedTime: String?,
    val request: String?,
    val user: RideUser?,
    val passenger: List<RideUser>,
    val car: String? = null,
    /** Route points as (lat, lng); the first one is the pickup. */
    val points: List<Pair<Double, Double>> = emptyList(),
    /** Distance in metres to this trip's pickup, converted from the API's kilometres. */
    val pickupDistanceM: Double? = null,
    /** Whether the driver is sharing a live position. */
    val driverLive: Boolean = false,
) {
    /** First route point, or else the coordinates of the known place named [fromTown]. */
    val pickup: Pair<Double, Double>?
        get() = points.firstOrNull()
            ?: (RideCity.all + RideCity.darAreas).find { it.name == fromTown }?.let { it.lat to it.lng }

    /** True when both ends of the trip are Dar areas. */
    val isCity: Boolean
        get() {
            // Both names must match a Dar area name exactly. The list is rebuilt on each read.
            val areas = RideCity.darAreas.map { it.name }
            return fromTown in areas && toTown in areas
        }

    companion object {
        fun parse(o: JSONObject): RideTrip {
            // Brand and model are joined by a space, and a missing one is dropped. If both are
            // missing the car is null rather than blank.
            val carObj = o.optJSONObject("car")?.let { co ->
                val brand = co.optJSONObject("brand")?.s("name")
                val model = co.optJSONObject("car_model")?.s("name")
                listOfNotNull(brand, model).joinToString(" ").takeIf { it.isNotEmpty() }
            }
            // A point lacking lat or lng is skipped, so the pickup is the first complete point,
            // not necessarily the array's first.
            val pts = o.optJSONArray("points").objects().mapNotNull { pt ->
                val lat = pt.d("lat") ?: return@mapNotNull null
                val lng = pt.d("lng") ?: return@mapNotNull null
                lat to lng
            }
            // optInt and optString give 0 and an empty string for a missing key. Distance is
            // scaled, so 1.5 km becomes 1500.0 m.
            return RideTrip(
                id = o.optInt("id"),
                fromTown = o.optString("from_town"),
                toTown = o.optString("to_town"),
                tripDate = o.s("trip_date"),
                totalSeats = o.i("total_seats"),
                seatsAvailable = o.i("seats_available"),
                seatPriceCents = o.i("seat_price_cents"),
                description = o.s("description"),
                estimatedTime = o.s("estimated_time"),
                request = o.s("request"),
                user = o.optJSONObject("user")?.let { RideUser.parse(it) },
                passenger = o.optJSONArray("passenger").objects().map { RideUser.parse(it) },
                car = carObj,
                points = pts,
                pickupDistanceM = o.d("pickup_distance_km")?.let { it * 1000 },
                driverLive = o.flag("driver_sharing_live"),
            )
        }
    }
}
