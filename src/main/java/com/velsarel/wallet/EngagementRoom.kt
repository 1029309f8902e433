/*
 * Holds an engagement room decoded from a JSON object, with travel-mode checks and a builder for
 * booking chat keys.
 */
package com.velsarel.wallet

import org.json.JSONObject

// An engagement room as parsed from JSON.
data class EngagementRoom(
    val room: String,
    val title: String,
    val otherName: String,
    val role: String,
    val travel: String,
    val chatOpen: Boolean,
    val locationOpen: Boolean,
    val blocked: Boolean
) {
    /**
     * These are exact, case-sensitive matches, so any other travel value leaves both false.
     */
    val walks: Boolean get() = travel == "walk"
    val drives: Boolean get() = travel == "drive"

    companion object {
        /**
         * Only room is required, and getString throws if it is missing. The other fields fall back
         * to an empty string or false.
         */
        fun parse(o: JSONObject) = EngagementRoom(
            room = o.getString("room"), title = o.optString("title"),
            otherName = o.optString("otherName"), role = o.optString("role"),
            travel = o.optString("travel"), chatOpen = o.optBoolean("chatOpen"),
            locationOpen = o.optBoolean("locationOpen"), blocked = o.optBoolean("blocked")
        )

        // Room key for a booking's chat.
        fun booking(publicId: String) = "bk~$publicId"
    }
}
