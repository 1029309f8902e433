package com.velsarel.wallet

import org.json.JSONObject

/** A failed Ride call, carrying the HTTP status and the API's error code.
 *  [needsDriverProfile] is set when the driver profile or car must be
 *  completed first. */
class RideFailure(
    message: String,
    val status: Int = 0,
    /** The API's `error` code, if any. */
    val code: String? = null,
    val needsDriverProfile: Boolean = false
) : Exception(message) {

    /**
     * needsDriverProfile is true only for the profile and car cases below.
     */
    companion object {
        /** Turns an error response body into a [RideFailure] with a readable message. */
        fun describe(body: String, status: Int): RideFailure {
            // A body that isn't JSON leaves json null, which ends in the generic server error with
            // the status.
            val json = runCatching { JSONObject(body) }.getOrNull()
            val code = json?.s("error")
            val errors = json?.optJSONObject("errors")
            // Only the field names under errors count; their messages are ignored.
            val fields = errors?.keys()?.asSequence()?.toSet() ?: emptySet()
            // The API's own `message` wins over the known error codes.
            val message = json?.s("message")
            // Order matters: field errors win over the API's message, and the message wins over
            // the error codes. So the phone_in_use text shows only when no message came.
            return when {
                "profile_required" in fields ->
                    RideFailure("Finish your driver profile first: photo, short bio and ID number.", status, code, true)
                "car_id" in fields || "car_incomplete" in fields ->
                    RideFailure("Add your car to your driver profile first: plate, make, model, colour and year.", status, code, true)
                "driver_is_verified" in fields ->
                    RideFailure("Ride still needs to verify you as a driver.", status, code, false)
                "trip_date" in fields ->
                    RideFailure("Pick a departure time in the future.", status, code, false)
                message != null ->
                    RideFailure(message, status, code, false)
                code == "phone_in_use" ->
                    RideFailure("This number already has a Ride account. In Ride, open My account → Link CashLink to get a code, then tap Link my Ride account.", status, code, false)
                code == "velsarel_unavailable" ->
                    RideFailure("Ride can't reach CashLink right now. Try again shortly.", status, code, false)
                code == "user_banned" ->
                    RideFailure("This Ride account is blocked. Contact support.", status, code, false)
                else -> RideFailure("Ride server error ($status).", status, code, false)
            }
        }
    }
}
