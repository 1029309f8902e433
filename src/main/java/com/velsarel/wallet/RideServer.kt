package com.velsarel.wallet

import android.util.Base64
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the carpool backend's JSON API. The VelsaRel session is exchanged for a
 * carpool token (cached together with the session it was issued for), and every
 * carpool call sends that token as its bearer.
 */
class RideServer(private val session: String, private val base: String = BuildConfig.RIDE_API.trimEnd('/')) {

    private suspend fun rideToken(forceRefresh: Boolean, linkCode: String?): String {
        return lock.withLock {
            token?.let {
                if (!forceRefresh && it.first == session) return it.second
            }

            val body = JSONObject().put("token", session)
            linkCode?.let { body.put("link_code", it) }
            val (status, text) = http("POST", "$base/api/auth/velsarel", body, null)
            val value = runCatching { JSONObject(text).getString("token") }.getOrNull()
            if (status !in 200..299 || value == null) throw RideFailure.describe(text, status)
            token = session to value
            value
        }
    }

    /** Authenticated request, retried once with a fresh token on 401. */
    private suspend fun raw(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        retried: Boolean = false
    ): String {
        val bearer = rideToken(retried, null)
        val queryString = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") {
            "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}"
        }
        val (status, text) = http(method, "$base/api/$path$queryString", body, bearer)
        if (status == 401 && !retried) return raw(method, path, query, body, true)
        if (status !in 200..299) throw RideFailure.describe(text, status)
        return text
    }

    private suspend fun http(method: String, url: String, body: JSONObject?, bearer: String?): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            httpRequest(url, method, bearerToken = bearer, body = body)
        }

    private suspend fun data(method: String, path: String, query: Map<String, String> = emptyMap()): JSONObject =
        JSONObject(raw(method, path, query))

    private suspend fun list(path: String, query: Map<String, String> = emptyMap()) =
        data("GET", path, query).optJSONArray("data").objects()

    // -- Account -----------------------------------------------------------------

    /** Links the VelsaRel account to its carpool profile. */
    suspend fun link(code: String) {
        rideToken(true, code)
    }

    // -- Push notifications ---------------------------------------------------------------------

    /**
     * Registers this phone's FCM token with the carpool account. Returns the
     * server-side device id, or null when the response carries none.
     */
    suspend fun registerPushDevice(fcmToken: String): Int? {
        val device = JSONObject()
            .put("device_id", fcmToken)
            .put("device_type", "android")
            .put("app_version", 46)
            .put("notifications", 1)
        return JSONObject(raw("POST", "devices", body = device))
            .optJSONObject("data")?.optInt("")
    }

    suspend fun logoutPushDevice() {
        raw("POST", "devices/logout")
    }

    // -- Trips -------------------------------------------------------------------

    suspend fun search(from: RideCity?, to: RideCity?, date: LocalDate?, city: Boolean = false): List<RideTrip> {
        val query = mutableMapOf("page_size" to "40", "is_passenger" to "0")
        // In-city searches use a much narrower match radius.
        val radius = if (city) "3000" else "25000"
        if (from != null) query += mapOf(
            "origin_lat" to from.lat.toString(), "origin_lng" to from.lng.toString(), "origin_radio" to radius
        )
        if (to != null) query += mapOf(
            "destination_lat" to to.lat.toString(), "destination_lng" to to.lng.toString(), "destination_radio" to radius
        )
        if (date != null) {
            query["date"] = RideDates.day(date)
            // In-city searches ask for the exact date only.
            if (city) query["strict"] = "1"
        }
        return list("trips", query).map(RideTrip::parse)
    }

    // -- Searches from the current position --------------------------------------

    /** Searches trips leaving now, sent along with the user's current position. */
    suspend fun searchNow(
        lat: Double, lng: Double, from: RideCity?, to: RideCity?, city: Boolean
    ): List<RideTrip> {
        val query = mutableMapOf(
            "page_size" to "40", "is_passenger" to "0", "now" to "1",
            "lat" to Directory.coord(lat), "lng" to Directory.coord(lng)
        )
        if (city) query["city"] = "1"
        val radius = if (city) "3000" else "25000"
        if (from != null) query += mapOf(
            "origin_lat" to from.lat.toString(), "origin_lng" to from.lng.toString(), "origin_radio" to radius
        )
        if (to != null) query += mapOf(
            "destination_lat" to to.lat.toString(), "destination_lng" to to.lng.toString(), "destination_radio" to radius
        )
        return list("trips", query).map(RideTrip::parse)
    }

    // -- Rides view --------------------------------------------------------------

    suspend fun trip(id: Int): RideTrip = RideTrip.parse(data("GET", "trips/$id").getJSONObject("data"))

    suspend fun confirmedRides(): List<RideTrip> =
        list("users/my-trips", mapOf("as_driver" to "0")).map(RideTrip::parse)

    suspend fun drivenTrips(): List<RideTrip> =
        list("users/my-trips", mapOf("as_driver" to "1")).map(RideTrip::parse)

    suspend fun releasedSeats(): List<RideTrip> =
        list("users/released-seats").map(RideTrip::parse)

    // -- Reviews -----------------------------------------------------------------

    /** The signed-in account's carpool user id. */
    suspend fun myUserId(): Int {
        val json = data("GET", "users/me")
        return json.optJSONObject("data")?.optInt("") ?: json.getInt("")
    }

    suspend fun reviews(userId: Int): List<RideReview> =
        list("users/$userId/ratings", mapOf("page_size" to "30")).map(RideReview::parse)

    suspend fun ratingSummary(userId: Int): RideRatingSummary {
        val json = data("GET", "users/$userId/ratings/summary").getJSONObject("data")
        val histogram = json.optJSONObject("distribution")
            ?.let { distribution -> distribution.keys().asSequence().associateWith { distribution.optInt(it) } }
            .orEmpty()
        return RideRatingSummary(json.d("average"), json.optInt("count"), histogram)
    }

    suspend fun pendingReviews(): List<RideReview> =
        list("users/ratings/pending").map(RideReview::parse)

    /** Submits a review of [userId] on [tripId]; [paidMore] is sent only when given. */
    suspend fun rate(tripId: Int, userId: Int, stars: Int, comment: String, paidMore: Boolean?) {
        val body = JSONObject().put("stars", stars).put("comment", comment)
        paidMore?.let { body.put("paid_more", it) }
        raw("POST", "trips/$tripId/rate/$userId", body = body)
    }

    // -- Booking & publishing --------------------------------------------------------

    /** Requests a seat on a trip, optionally with the passenger's pickup point. */
    suspend fun requestSeat(tripId: Int, pickup: Pair<Double, Double>? = null) {
        val body = pickup?.let {
            JSONObject().put("pickup_lat", it.first).put("pickup_lng", it.second)
        }
        raw("POST", "trips/$tripId/requests", body = body)
    }

    /** Updates the pickup point of this user's seat request. */
    suspend fun updatePickup(tripId: Int, pickup: Pair<Double, Double>) {
        raw(
            "PUT", "trips/$tripId/requests/pickup",
            body = JSONObject().put("pickup_lat", pickup.first).put("pickup_lng", pickup.second)
        )
    }

    /** Starts sharing this user's live location on the trip. */
    suspend fun liveShareStart(tripId: Int) {
        raw("POST", "trips/$tripId/live-share/start")
    }

    /** Sends the current position to the trip's live share. */
    suspend fun liveShareLocation(tripId: Int, lat: Double, lng: Double) {
        raw("PUT", "trips/$tripId/live-share/location", body = JSONObject().put("lat", lat).put("lng", lng))
    }

    suspend fun liveShareStop(tripId: Int) {
        raw("POST", "trips/$tripId/live-share/stop")
    }

    /** Everyone's live shares on the trip. */
    suspend fun liveShareView(tripId: Int): RideLiveViewAll {
        val json = JSONObject(raw("GET", "trips/$tripId/live-share/view"))
        return RideLiveViewAll(FindEachOther.parseView(json), FindEachOther.parseShares(json))
    }

    /** Ids of the users already picked up on the trip. */
    suspend fun pickedUp(tripId: Int): Set<Int> =
        FindEachOther.parsePickedUp(JSONObject(raw("GET", "trips/$tripId/phases")))

    /** Cancels [userId]'s seat request on the trip. */
    suspend fun cancelRequest(tripId: Int, userId: Int) {
        raw("POST", "trips/$tripId/requests/$userId/cancel")
    }

    suspend fun seatRequests(tripId: Int): List<RideRequest> =
        list("trips/$tripId/requests").map(RideRequest::parse)

    suspend fun allSeatRequests(): List<RideRequest> =
        list("trips/requests").map(RideRequest::parse)

    suspend fun acceptRequest(tripId: Int, userId: Int) {
        raw("POST", "trips/$tripId/requests/$userId/accept")
    }

    suspend fun rejectRequest(tripId: Int, userId: Int) {
        raw("POST", "trips/$tripId/requests/$userId/reject")
    }

    /**
     * The highest seat price the server allows between two cities, or null when it
     * gives none or the call fails.
     */
    suspend fun maxSeatPriceTZS(from: RideCity, to: RideCity): Int? = runCatching {
        val body = JSONObject().put(
            "points",
            JSONArray()
                .put(JSONObject().put("lat", from.lat).put("lng", from.lng))
                .put(JSONObject().put("lat", to.lat).put("lng", to.lng))
        )
        val json = JSONObject(raw("POST", "trips/trip-info", body = body))
        val cents = json.takeIf { it.optBoolean("status") }?.optJSONObject("data")
            ?.d("maximum_trip_price_cents")
            ?.takeIf { it > 0 }
        cents?.let { ((it / 5) / 100).toInt() }
    }.getOrNull()

    suspend fun postTrip(offer: RideOffer): RideTrip {
        val km = offer.meters / 1000
        val minutes = maxOf(5, (offer.meters / ((if (offer.city) 25_000.0 else 80_000.0) / 60)).roundToInt())
        val duration = String.format(Locale.US, "", minutes / 60, minutes % 60)
        val points = JSONArray().put(postTripPoint(offer, offer.from)).put(postTripPoint(offer, offer.to))

        val body = JSONObject()
            .put("is_passenger", 0)
            .put("from_town", offer.from.name)
            .put("to_town", offer.to.name)
            .put("punto_partida", offer.from.name)
            .put("punto_llegada", offer.to.name)
            .put("trip_date", RideDates.server(offer.date))
            .put("total_seats", offer.seats)
            .put("friendship_type_id", 2)
            .put("estimated_time", duration)
            .put("distance", offer.meters.roundToInt())
            .put("", ((km * 0.15 * 100).roundToInt()) / 100.0)
            .put("seat_price_cents", offer.priceTZS * 100)
            .put("points", points)
        if (offer.notes.isNotEmpty()) body.put("description", offer.notes)

        val json = JSONObject(raw("POST", "trips", body = body))
        return RideTrip.parse(json.getJSONObject("data"))
    }

    // -- Driver registration ---------------------------------------------------------

    /** The signed-in account's carpool profile plus its first car. */
    suspend fun driverProfile(): RideDriverProfile {
        val root = data("GET", "users/me")
        val me = root.optJSONObject("data") ?: root
        return RideDriverProfile(
            description = me.s("description"),
            nroDoc = me.s(""),
            image = me.s("image"),
            car = me.optJSONArray("cars").objects().firstOrNull()?.let { car ->
                RideDriverProfile.Car(
                    id = car.optInt(""),
                    patente = car.s("patente"),
                    brandId = car.i("car_brand_id"),
                    modelId = car.i("car_model_id"),
                    modelOther = car.s("model_other"),
                    colorId = car.i("car_color_id"),
                    year = car.i("year")
                )
            }
        )
    }

    private suspend fun catalog(path: String): List<RideCatalogItem> =
        list(path).map { RideCatalogItem(it.optInt(""), it.optString("name")) }

    suspend fun carBrands() = catalog("car-brands")

    suspend fun carModels(brand: Int) = catalog("car-brands/$brand/models")

    suspend fun carColors() = catalog("car-colors")

    /** Uploads the profile photo as a base64 JPEG data URL. */
    suspend fun uploadProfilePhoto(jpeg: ByteArray) {
        val body = JSONObject().put("profile", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
        raw("PUT", "users/photo", body = body)
    }

    /** Saves the driver's bio and id number in one call on the users endpoint. */
    suspend fun updateDriverDetails(bio: String, idNumber: String) {
        raw(
            "PUT",
            "users",
            body = JSONObject().put("description", bio).put("", idNumber)
        )
    }

    /**
     * Creates the car when [existingId] is null, otherwise updates it. The model is the
     * catalog id, or a hand-typed name when there is no catalog id.
     */
    suspend fun saveCar(
        existingId: Int?,
        plate: String,
        brandId: Int,
        modelId: Int?,
        modelOther: String?,
        colorId: Int,
        year: Int
    ) {
        val body = JSONObject()
            .put("patente", plate)
            .put("car_brand_id", brandId)
            .put("car_color_id", colorId)
            .put("year", year)
        if (modelId != null) body.put("car_model_id", modelId)
        else modelOther?.let { body.put("model_other", it) }
        if (existingId != null) raw("PUT", "cars/$existingId", body = body)
        else raw("POST", "cars", body = body)
    }

    // -- Driver documents ------------------------------------------------------------

    suspend fun driverDocuments(): RideDriverDocuments =
        RideDriverDocuments.parse(JSONObject(raw("GET", "driver-documents")))

    suspend fun uploadDriverDocument(type: String, jpeg: ByteArray, expiresOn: String?): RideDriverDocuments {
        val body = JSONObject().put("image", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP))
        expiresOn?.let { body.put("expires_on", it) }
        return RideDriverDocuments.parse(JSONObject(raw("POST", "driver-documents/$type", body = body)))
    }

    companion object {
        private val lock = Mutex()

        /** The shared token and the session identifier it was issued for. */
        private var token: Pair<String, String>? = null

        /**
         * The absolute URL for a server-side profile image, or null when there is no
         * photo ("default.png" counts as none).
         *
         * An absolute URL is accepted only on the API's own host and scheme. Any other
         * value must be a single plain file name under the profile image path; anything
         * else (separators, dot segments, percent or backslash tricks) yields no photo.
         */
        fun photoURL(image: String?, base: String = BuildConfig.RIDE_API.trimEnd('/')): String? {
            if (image.isNullOrEmpty() || image.endsWith("default.png")) return null
            if (image.contains("://")) {
                val candidate = runCatching { URI(image) }.getOrNull() ?: return null
                val trusted = URI(base)
                return if (candidate.host == trusted.host && candidate.scheme == trusted.scheme) image else null
            }
            val name = image.removePrefix("/image/profile/")
            val safe = name.isNotEmpty() && name.none { it == '/' || it == '\\' || it == '%' } && ".." !in name
            return if (safe) "$base/image/profile/$name" else null
        }

        private fun postTripPoint(offer: RideOffer, city: RideCity) = JSONObject()
            .put("address", city.name)
            .put("lat", city.lat)
            .put("lng", city.lng)
            .put(
                "json_address",
                run {
                    val area = if (offer.city) "Dar es Salaam" else city.name
                    JSONObject().put("ciudad", area).put("name", city.name).put("provincia", area)
                }
            )
    }
}
