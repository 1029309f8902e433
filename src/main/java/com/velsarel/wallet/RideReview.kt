package com.velsarel.wallet

import org.json.JSONObject

/**
 * A review left by one ride user for another. The trip fields are read from
 * the nested `trip` object and stay null when it is absent.
 */
data class RideReview(
    val id: Int,
    val from: RideUser?,
    val to: RideUser?,
    val tripId: Int?,
    val tripFrom: String?,
    val tripTo: String?,
    val comment: String?,
    val rateAt: String?,
    val replyComment: String?,
    val stars: Int?,
    val userToType: Int?,
) {
    companion object {
        /**
         * A missing or non-numeric id becomes 0 through optInt, and from/to stay null unless given
         * as objects.
         */
        fun parse(o: JSONObject): RideReview {
            // Looked up once and shared by the three trip fields, which all stay null when it is
            // absent.
            val trip = o.optJSONObject("trip")
            return RideReview(
                id = o.optInt("id"),
                from = o.optJSONObject("from")?.let { RideUser.parse(it) },
                to = o.optJSONObject("to")?.let { RideUser.parse(it) },
                tripId = trip?.i("id"),
                tripFrom = trip?.s("from_town"),
                tripTo = trip?.s("to_town"),
                comment = o.s("comment"),
                rateAt = o.s("rate_at"),
                replyComment = o.s("reply_comment"),
                stars = o.i("stars"),
                userToType = o.i("user_to_type"),
            )
        }
    }
}
