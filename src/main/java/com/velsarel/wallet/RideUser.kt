/*
 * Holds a ride user's profile and optional pickup point, built from a JSON object by parse.
 */
package com.velsarel.wallet

import org.json.JSONObject

data class RideUser(
    val id: Int, val name: String, val image: String? = null,
    val ratingAvg: Double? = null, val ratingCount: Int? = null,
    val verified: Boolean = false,
    // Pickup point as (lat, lng); null unless both coordinates are present.
    val pickup: Pair<Double, Double>? = null
) {
    companion object {
        /**
         * Missing id or name fall back to optInt and optString defaults instead of throwing;
         * pickup_lng is only read when pickup_lat is present.
         */
        fun parse(o: JSONObject) = RideUser(
            o.optInt("id"), o.optString("name"), o.s("image"),
            o.d("rating_avg"), o.i("rating_count"),
            o.flag("driver_is_verified"),
            o.d("pickup_lat")
                ?.let { la -> o.d("pickup_lng")?.let { la to it } }
        )
    }
}
