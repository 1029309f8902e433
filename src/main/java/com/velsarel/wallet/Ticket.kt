/*
 * Models a booked travel ticket and builds it from a JSON object, mapping the JSON key "class"
 * onto the field klass.
 */
package com.velsarel.wallet

import org.json.JSONObject

data class Ticket(
    val reference: String,
    val status: String,
    val mode: String,
    val operator: String,
    val from: String,
    val to: String,
    val klass: String,
    val departAt: String,
    val arriveAt: String,
    val seat: String?,
    val passengerName: String,
    val ticketCode: String?,
    val qrPayload: String?,
    val reason: String?,
    val needsReview: Boolean
) {
    companion object {
        /**
         * The reference key is required, so getString throws a JSONException when it is absent;
         * the other plain string keys fall back to an empty string through optString, and
         * needsReview defaults to false.
         */
        fun parse(o: JSONObject) = Ticket(
            reference = o.getString("reference"),
            status = o.optString("status"),
            mode = o.optString("mode"),
            operator = o.optString("operator"),
            from = o.optString("from"),
            to = o.optString("to"),
            klass = o.optString("class"),
            departAt = o.optString("departAt"),
            arriveAt = o.optString("arriveAt"),
            seat = o.s("seat"),
            passengerName = o.optString("passengerName"),
            ticketCode = o.s("ticketCode"),
            qrPayload = o.s("qrPayload"),
            reason = o.s("reason"),
            needsReview = o.optBoolean("needsReview")
        )
    }
}
