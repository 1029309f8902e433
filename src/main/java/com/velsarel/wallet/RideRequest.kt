/*
 * Builds a ride request from a JSON object, including its user.
 */
package com.velsarel.wallet

import org.json.JSONObject

data class RideRequest(val id: Int, val tripId: Int?, val user: RideUser) {
    companion object {
        /**
         * A missing "user" object parses from an empty JSONObject.
         */
        fun parse(o: JSONObject) = RideRequest(
            o.optInt("id"), o.i("trip_id"),
            RideUser.parse(o.optJSONObject("user") ?: JSONObject()),
        )
    }
}
