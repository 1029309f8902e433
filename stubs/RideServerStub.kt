// A stand-in for the carpool (Ride) server that the app's RideServer talks to, for tests and the start command
// on this machine. It listens on 127.0.0.1 (BuildConfig.RIDE_API = http://127.0.0.1:18081/), keeps users, cars,
// driver documents, trips, seat requests, reviews, devices and live shares in memory, and computes every answer
// from the requests it has seen. A VelsaRel session is checked with the wallet stand-in (GET
// api/v1/rides/partner/me there), as the carpool backend checks it with VelsaRel; the fares themselves are the
// wallet's (stubs/Rides.kt), and an accepted seat not paid by RideFarePolicy.payBeforeMinutes before departure
// goes back on sale. Its clock is the wallet stand-in's. Keys that the app leaves empty ("") are served as the
// app reads them: ids under "" on users/me, the catalogues and devices.
package com.velsarel.wallet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Serves the Ride API from maps held under `lock`. serve decodes each exchange's path, query and
 * JSON body and answers profile photos directly. For the VelsaRel sign-in it calls identify before
 * taking the lock and signIn inside it; every other request goes to dispatch inside the lock.
 * dispatch first runs sweep, then tries the routes registered in init with the fewest
 * {placeholders} first, so a fixed path such as trips/requests wins over trips/{id}, and builds a
 * Req whose user comes from the bearer token that signIn stored. A Fail thrown anywhere becomes
 * its status with an error, message and errors body, and any other exception becomes a 500. The
 * test controls change the same maps under the same lock, and next() numbers users, trips, seats,
 * reviews, devices and photo names from one shared counter.
 */
class RideServerStub(val wallet: WalletApiStub, val port: Int = 18081) {

    class Fail(val status: Int, val error: String? = null, message: String? = null, val errors: Map<String, Any?>? = null) : Exception(message)

    class Car(var plate: String, var brandId: Int, var modelId: Int?, var modelOther: String?, var colorId: Int, var year: Int)
    class Doc(val type: String, val label: String, val needsExpiry: Boolean) {
        var status = "missing"; var rejectReason: String? = null; var expiresOn: LocalDate? = null
    }
    class User(val id: Int, val phone: String, var name: String, var walletId: String?) {
        var description: String? = null; var nroDoc: String? = null; var image: String? = null
        var car: Car? = null; var linkCode: String? = null; var banned = false
        val docs = listOf(
            Doc("license", "Driving licence", true), Doc("id_card", "National ID", false),
            Doc("vehicle_registration", "Vehicle registration card", false), Doc("insurance", "Insurance sticker", true),
        )
    }
    class Seat(val id: Int, val user: Int, var pickup: Pair<Double, Double>?) { var acceptedAt: LocalDateTime? = null }
    class Share(val user: Int, var lat: Double? = null, var lng: Double? = null, var at: LocalDateTime? = null)
    class Trip(
        val id: Int, val driver: Int, val fromTown: String, val toTown: String, val date: LocalDateTime, val totalSeats: Int,
        val priceCents: Long, val description: String?, val estimatedTime: String?, val points: List<Pair<Double, Double>>,
    ) {
        val seats = LinkedHashMap<Int, Seat>()       // by user id
        val released = mutableSetOf<Int>()           // users whose accepted seat went back on sale
        val shares = LinkedHashMap<Int, Share>()      // live shares by user id
        val phases = LinkedHashMap<Int, String>()     // passenger id -> phase
        val accepted get() = seats.values.filter { it.acceptedAt != null }
        val free get() = totalSeats - accepted.size
    }
    class Review(val id: Int, val from: Int, val to: Int, val trip: Int, val stars: Int, val comment: String, val paidMore: Boolean?, val at: LocalDateTime, val toType: Int)

    // ── State (guarded by `lock`) ──

    val lock = Any()
    val users = LinkedHashMap<Int, User>()
    val trips = LinkedHashMap<Int, Trip>()
    val reviews = mutableListOf<Review>()
    val devices = LinkedHashMap<String, Pair<Int, String>>()   // ride token -> (device id, FCM token)
    private val tokens = HashMap<String, Int>()
    private val photos = HashMap<String, ByteArray>()
    private var seq = 0
    private fun next() = ++seq

    val brands = linkedMapOf(1 to "Toyota", 2 to "Nissan", 3 to "Honda", 4 to "Suzuki")
    val models = linkedMapOf(
        11 to (1 to "Vitz"), 12 to (1 to "IST"), 13 to (1 to "Corolla"), 14 to (1 to "Noah"),
        21 to (2 to "March"), 22 to (2 to "Note"), 31 to (3 to "Fit"), 41 to (4 to "Swift"),
    )
    val colors = linkedMapOf(1 to "blanco", 2 to "negro", 3 to "gris", 4 to "plata", 5 to "rojo", 6 to "azul")

    private val dar = ZoneId.of("Africa/Dar_es_Salaam")
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    fun now(): LocalDateTime = LocalDateTime.ofInstant(wallet.now(), dar)

    init { wallet.carpool = this }

    // ── Test controls ──

    /** A Ride account opened in the Ride app with this phone (not linked to VelsaRel); returns its link code. */
    fun rideAccount(phone: String, name: String): String = synchronized(lock) {
        User(next(), wallet.intl(phone), name, null).also { users[it.id] = it; it.linkCode = "%06d".format(100_000 + it.id * 7919 % 900_000) }.linkCode!!
    }

    fun user(phone: String): User? = synchronized(lock) { users.values.firstOrNull { it.phone == wallet.intl(phone) } }

    /** The reviewer's decision on every uploaded document of this user. */
    fun reviewDocs(phone: String, approve: Boolean = true, reason: String? = null) = synchronized(lock) {
        user(phone)!!.docs.filter { it.status == "pending" }.forEach { it.status = if (approve) "approved" else "rejected"; it.rejectReason = reason }
    }

    /** A driver ready to post: photo, bio, ID number, a car and approved documents (opens the account if needed). */
    fun readyDriver(phone: String, name: String): User = synchronized(lock) {
        val u = user(phone) ?: User(next(), wallet.intl(phone), name, wallet.user(phone)?.id).also { users[it.id] = it }
        u.description = "Daily Dar rides"; u.nroDoc = "19800101-12345-00001-21"; u.image = "p${u.id}.jpg"
        u.car = Car("T 123 ABC", 1, 11, null, 1, 2015)
        u.docs.forEach { it.status = "approved"; if (it.needsExpiry) it.expiresOn = now().toLocalDate().plusYears(1) }
        u
    }

    /** A trip as POST trips would make it (the driver must exist). */
    fun addTrip(driver: User, from: String, fromAt: Pair<Double, Double>, to: String, toAt: Pair<Double, Double>, at: LocalDateTime, seats: Int, priceTzs: Long): Trip =
        synchronized(lock) { Trip(next(), driver.id, from, to, at, seats, priceTzs * 100, null, null, listOf(fromAt, toAt)).also { trips[it.id] = it } }

    /** A seat request by [phone] (a Ride user) on [tripId], accepted by the driver when [accepted]. */
    fun seatFor(tripId: Int, phone: String, accepted: Boolean = false, pickup: Pair<Double, Double>? = null) = synchronized(lock) {
        val u = user(phone) ?: User(next(), wallet.intl(phone), "Rider ${phone.takeLast(3)}", wallet.user(phone)?.id).also { users[it.id] = it }
        trips.getValue(tripId).seats.getOrPut(u.id) { Seat(next(), u.id, pickup) }.also { if (accepted) it.acceptedAt = now() }
    }

    /** [phone] shares a live position on [tripId], as the app's live-share calls would. */
    fun share(tripId: Int, phone: String, lat: Double, lng: Double) = synchronized(lock) {
        trips.getValue(tripId).shares[user(phone)!!.id] = Share(user(phone)!!.id, lat, lng, now())
    }

    /** The driver confirms that [phone] was picked up (trips/{id}/phases). */
    fun pickedUp(tripId: Int, phone: String) = synchronized(lock) { trips[tripId]!!.phases[user(phone)!!.id] = "picked_up" }

    // ── What the wallet's fare routes ask ──

    class SeatInfo(val priceCents: Long, val driverPhone: String, val departure: LocalDateTime, val city: Boolean, val route: String)

    /** The accepted seat of [phone] on [tripId], or null. */
    fun seat(tripId: Int, phone: String): SeatInfo? = synchronized(lock) {
        sweep()
        val t = trips[tripId] ?: return null
        val u = user(phone) ?: return null
        if (t.seats[u.id]?.acceptedAt == null) return null
        SeatInfo(t.priceCents, users.getValue(t.driver).phone, t.date, city(t), "${t.fromTown} → ${t.toTown}")
    }

    fun departure(tripId: Int): LocalDateTime? = synchronized(lock) { trips[tripId]?.date }

    // ── Rules ──

    private fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dLat = Math.toRadians(b.first - a.first); val dLng = Math.toRadians(b.second - a.second)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private val darCentre = -6.7924 to 39.2083
    private fun city(t: Trip) = t.points.all { metres(it, darCentre) < 40_000 }

    /** The most a seat may cost between two points: TZS 150 a road kilometre (straight line × 1.25). */
    private fun capTzs(a: Pair<Double, Double>, b: Pair<Double, Double>): Long = (metres(a, b) * 1.25 / 1000 * 150).roundToLong()

    private fun verified(u: User) = u.docs.all { it.status == "approved" && (it.expiresOn == null || it.expiresOn!! > now().toLocalDate()) }

    private fun stars(u: User) = reviews.filter { it.to == u.id }.map { it.stars }

    /** Accepted seats left unpaid past the deadline go back on sale. */
    private fun sweep() {
        for (t in trips.values) for (s in t.accepted) {
            val deadline = maxOf(t.date.minusMinutes(60), s.acceptedAt!!.plusMinutes(15))
            if (now() > deadline && !wallet.fareHeld(t.id, users.getValue(s.user).phone)) {
                t.seats -= s.user; t.released += s.user
            }
        }
    }

    // ── JSON ──

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "name" to u.name, "image" to u.image,
        "rating_avg" to stars(u).takeIf { it.isNotEmpty() }?.average(), "rating_count" to stars(u).size,
    )

    private fun tripJson(t: Trip, me: Int, near: Pair<Double, Double>? = null): Map<String, Any?> {
        val driver = users.getValue(t.driver)
        return mapOf(
            "id" to t.id, "from_town" to t.fromTown, "to_town" to t.toTown, "trip_date" to t.date.format(fmt),
            "total_seats" to t.totalSeats, "seats_available" to t.free, "seat_price_cents" to t.priceCents,
            "description" to t.description, "estimated_time" to t.estimatedTime,
            "request" to "send".takeIf { t.seats[me]?.let { it.acceptedAt == null } == true },
            "user" to userJson(driver) + ("driver_is_verified" to verified(driver)),
            "passenger" to t.accepted.map { s -> userJson(users.getValue(s.user)) + mapOf("pickup_lat" to s.pickup?.first, "pickup_lng" to s.pickup?.second) },
            "car" to driver.car?.let { c -> mapOf("brand" to mapOf("name" to brands[c.brandId]), "car_model" to mapOf("name" to (c.modelId?.let { models[it]?.second } ?: c.modelOther))) },
            "points" to t.points.map { mapOf("lat" to it.first, "lng" to it.second) },
            "pickup_distance_km" to near?.let { metres(it, t.points.first()) / 1000 },
            "driver_sharing_live" to (t.shares[t.driver]?.lat != null),
        )
    }

    private fun reviewJson(id: Int, from: User, to: User, t: Trip, r: Review?, toType: Int) = mapOf(
        "id" to id, "from" to userJson(from), "to" to userJson(to),
        "trip" to mapOf("id" to t.id, "from_town" to t.fromTown, "to_town" to t.toTown),
        "comment" to r?.comment, "rate_at" to r?.at?.format(fmt), "stars" to r?.stars, "user_to_type" to toType,
    )

    private fun docsJson(u: User) = mapOf(
        "verified" to verified(u),
        "documents" to u.docs.map { d ->
            mapOf("type" to d.type, "label" to d.label, "required" to true, "needs_expiry" to d.needsExpiry, "status" to d.status,
                "reject_reason" to d.rejectReason, "expires_on" to d.expiresOn?.toString())
        },
    )

    private fun catalog(items: Map<Int, String>) = mapOf("data" to items.map { (id, name) -> mapOf("" to id, "id" to id, "name" to name) })

    // ── Routes ──

    class Req(val method: String, val params: Map<String, String>, val query: Map<String, String>, val body: Map<String, Any?>, val bearer: String, val me: User?) {
        val user: User get() = me ?: throw Fail(401, "unauthorized", "Sign in again.")
        fun str(k: String): String? = (body[k] ?: query[k])?.toString()?.takeIf { it.isNotEmpty() }
        fun num(k: String): Double? = when (val v = body[k] ?: query[k]) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
        fun int(k: String): Int = params[k]?.toIntOrNull() ?: num(k)?.toInt() ?: throw Fail(422, message = "Missing $k.")
        fun point(o: Any?): Pair<Double, Double>? = (o as? Map<*, *>)?.let { m -> ((m["lat"] as? Number)?.toDouble() ?: return null) to ((m["lng"] as? Number)?.toDouble() ?: return null) }
    }

    private class Route(val method: String, val pattern: List<String>, val handler: Req.() -> Any?)
    private val routes = mutableListOf<Route>()
    private fun route(method: String, pattern: String, handler: Req.() -> Any?) { routes += Route(method, pattern.split('/'), handler) }

    private fun trip(r: Req): Trip = trips[r.int("id")] ?: throw Fail(404, message = "That trip isn't there any more.")
    private fun Trip.driverOnly(u: User) = also { if (driver != u.id) throw Fail(403, message = "Only the driver can do that.") }

    init {
        route("POST", "devices") {
            user
            val id = next()
            devices[bearer] = id to (str("device_id") ?: throw Fail(422, message = "Missing device_id."))
            mapOf("data" to mapOf("" to id, "id" to id))
        }
        route("POST", "devices/logout") { user; devices -= bearer; emptyMap<String, Any>() }

        route("GET", "trips") {
            val me = user.id
            val now = now()
            val soon = str("now") == "1"
            val near = if (soon) (num("lat") ?: 0.0) to (num("lng") ?: 0.0) else null
            fun end(prefix: String): Pair<Pair<Double, Double>, Double>? =
                num("${prefix}_lat")?.let { lat -> (lat to num("${prefix}_lng")!!) to (num("${prefix}_radio") ?: 25_000.0) }
            val origin = end("origin"); val dest = end("destination")
            val day = str("date")?.let(LocalDate::parse)
            val list = trips.values.filter { t ->
                val minutes = Duration.between(now, t.date).toMinutes()
                (if (soon) minutes in -10..60 else t.date > now) &&
                    (origin == null || metres(origin.first, t.points.first()) <= origin.second) &&
                    (dest == null || metres(dest.first, t.points.last()) <= dest.second) &&
                    (day == null || (if (str("strict") == "1") t.date.toLocalDate() == day else Math.abs(t.date.toLocalDate().toEpochDay() - day.toEpochDay()) <= 1))
            }.sortedBy { it.date }.take(str("page_size")?.toIntOrNull() ?: 40)
            mapOf("data" to list.map { tripJson(it, me, near) })
        }
        route("GET", "trips/{id}") { mapOf("data" to tripJson(trip(this), user.id)) }
        route("GET", "users/my-trips") {
            val me = user.id
            val list = if (str("as_driver") == "1") trips.values.filter { it.driver == me } else trips.values.filter { t -> t.accepted.any { it.user == me } }
            mapOf("data" to list.sortedBy { it.date }.map { tripJson(it, me) })
        }
        route("GET", "users/released-seats") { val me = user.id; mapOf("data" to trips.values.filter { me in it.released }.map { tripJson(it, me) }) }
        route("GET", "users/me") {
            val u = user
            mapOf("data" to mapOf(
                "" to u.id, "id" to u.id, "name" to u.name, "description" to u.description, "image" to u.image,
                "cars" to listOfNotNull(u.car?.let { c ->
                    mapOf("" to u.id, "id" to u.id, "patente" to c.plate, "car_brand_id" to c.brandId, "car_model_id" to c.modelId,
                        "model_other" to c.modelOther, "car_color_id" to c.colorId, "year" to c.year)
                }),
            ))
        }

        // Reviews: once a trip has left, its driver and each rider owe each other one.
        route("GET", "users/{id}/ratings") {
            user
            val list = reviews.filter { it.to == int("id") }.sortedByDescending { it.at }.take(str("page_size")?.toIntOrNull() ?: 30)
            mapOf("data" to list.map { r -> reviewJson(r.id, users.getValue(r.from), users.getValue(r.to), trips.getValue(r.trip), r, r.toType) })
        }
        route("GET", "users/{id}/ratings/summary") {
            user
            val s = reviews.filter { it.to == int("id") }.map { it.stars }
            mapOf("data" to mapOf("average" to s.takeIf { it.isNotEmpty() }?.average(), "count" to s.size,
                "distribution" to (1..5).associate { n -> "$n" to s.count { it == n } }))
        }
        route("GET", "users/ratings/pending") {
            val me = user
            val owed = trips.values.filter { it.date < now() }.flatMap { t ->
                if (t.driver == me.id) t.accepted.map { Triple(t, it.user, 0) } else if (t.accepted.any { it.user == me.id }) listOf(Triple(t, t.driver, 1)) else emptyList()
            }.filter { (t, to, _) -> reviews.none { it.trip == t.id && it.from == me.id && it.to == to } }
            mapOf("data" to owed.map { (t, to, type) -> reviewJson(t.id * 10_000 + to, me, users.getValue(to), t, null, type) })
        }
        route("POST", "trips/{id}/rate/{userId}") {
            val me = user; val t = trip(this); val to = int("userId")
            val toType = when {
                t.driver == me.id && t.accepted.any { it.user == to } -> 0
                t.driver == to && t.accepted.any { it.user == me.id } -> 1
                else -> throw Fail(403, message = "You can only rate people you travelled with.")
            }
            if (t.date > now()) throw Fail(422, message = "You can rate this trip once it has left.")
            if (reviews.any { it.trip == t.id && it.from == me.id && it.to == to }) throw Fail(409, message = "You already rated this trip.")
            val stars = num("stars")?.toInt()?.takeIf { it in 1..5 } ?: throw Fail(422, message = "Choose 1 to 5 stars.")
            reviews += Review(next(), me.id, to, t.id, stars, str("comment") ?: "", body["paid_more"] as? Boolean, now(), toType)
            emptyMap<String, Any>()
        }

        // Seats: a request waits for the driver; an accepted seat is the rider's until it goes back on sale.
        route("POST", "trips/{id}/requests") {
            val me = user; val t = trip(this)
            when {
                t.driver == me.id -> throw Fail(422, message = "This is your own trip.")
                t.date < now() -> throw Fail(422, message = "This trip has left.")
                me.id in t.seats -> throw Fail(409, message = "You already asked for a seat on this trip.")
                t.free <= 0 -> throw Fail(409, message = "This trip is full.")
            }
            t.seats[me.id] = Seat(next(), me.id, num("pickup_lat")?.let { it to num("pickup_lng")!! })
            t.released -= me.id
            emptyMap<String, Any>()
        }
        route("PUT", "trips/{id}/requests/pickup") {
            val s = trip(this).seats[user.id] ?: throw Fail(404, message = "You have no seat on this trip.")
            s.pickup = (num("pickup_lat") ?: throw Fail(422, message = "Missing pickup_lat.")) to (num("pickup_lng") ?: throw Fail(422, message = "Missing pickup_lng."))
            emptyMap<String, Any>()
        }
        route("POST", "trips/{id}/requests/{userId}/cancel") {
            val me = user; val t = trip(this); val who = int("userId")
            if (who != me.id && t.driver != me.id) throw Fail(403, message = "That isn't your seat.")
            if (t.date < now()) throw Fail(422, message = "This trip has left, so the seat can no longer be cancelled.")
            t.seats.remove(who) ?: throw Fail(404, message = "There is no seat to cancel.")
            emptyMap<String, Any>()
        }
        fun pending(t: Trip) = t.seats.values.filter { it.acceptedAt == null }.map { mapOf("id" to it.id, "trip_id" to t.id, "user" to userJson(users.getValue(it.user))) }
        route("GET", "trips/{id}/requests") { mapOf("data" to pending(trip(this).driverOnly(user))) }
        route("GET", "trips/requests") { val me = user.id; mapOf("data" to trips.values.filter { it.driver == me }.flatMap { pending(it) }) }
        route("POST", "trips/{id}/requests/{userId}/accept") {
            val t = trip(this).driverOnly(user)
            val s = t.seats[int("userId")]?.takeIf { it.acceptedAt == null } ?: throw Fail(404, message = "That request isn't there any more.")
            if (t.free <= 0) throw Fail(409, message = "This trip is full.")
            s.acceptedAt = now()
            emptyMap<String, Any>()
        }
        route("POST", "trips/{id}/requests/{userId}/reject") {
            val t = trip(this).driverOnly(user)
            t.seats[int("userId")]?.takeIf { it.acceptedAt == null } ?: throw Fail(404, message = "That request isn't there any more.")
            t.seats -= int("userId")
            emptyMap<String, Any>()
        }

        // Live shares: the driver and the riders, from 30 minutes before departure to 30 after.
        route("POST", "trips/{id}/live-share/start") {
            val me = user; val t = trip(this)
            if (t.driver != me.id && t.accepted.none { it.user == me.id }) throw Fail(403, message = "Only the driver and the riders can share here.")
            if (now() < t.date.minusMinutes(30) || now() > t.date.plusMinutes(30)) throw Fail(422, message = "You can share your location from 30 minutes before departure until 30 minutes after.")
            t.shares.getOrPut(me.id) { Share(me.id) }
            emptyMap<String, Any>()
        }
        route("PUT", "trips/{id}/live-share/location") {
            val t = trip(this)
            val s = t.shares[user.id]?.takeIf { now() <= t.date.plusMinutes(30) } ?: throw Fail(409, message = "Sharing has ended for this trip.")
            s.lat = num("lat"); s.lng = num("lng"); s.at = now()
            emptyMap<String, Any>()
        }
        route("POST", "trips/{id}/live-share/stop") { trip(this).shares -= user.id; emptyMap<String, Any>() }
        route("GET", "trips/{id}/live-share/view") {
            user
            val t = trip(this)
            mapOf("shares" to t.shares.values.filter { it.lat != null }.map { s ->
                mapOf("user_id" to s.user, "role" to if (s.user == t.driver) "driver" else "rider", "name" to users.getValue(s.user).name,
                    "lat" to s.lat, "lng" to s.lng, "updated_at" to s.at!!.atZone(dar).toOffsetDateTime().toString())
            })
        }
        route("GET", "trips/{id}/phases") { user; mapOf("data" to trip(this).phases.map { (p, phase) -> mapOf("passenger_id" to p, "phase" to phase) }) }

        // Posting: a complete, verified driver; a future time; two different places; a price within the cap.
        route("POST", "trips/trip-info") {
            user
            val pts = (body["points"] as? List<*>)?.mapNotNull { point(it) }?.takeIf { it.size >= 2 } ?: throw Fail(422, message = "Send two points.")
            mapOf("status" to true, "data" to mapOf("maximum_trip_price_cents" to capTzs(pts.first(), pts.last()) * 5 * 100))
        }
        route("POST", "trips") {
            val me = user
            if (me.image == null || me.description.isNullOrBlank() || me.nroDoc.isNullOrBlank()) throw Fail(422, errors = mapOf("profile_required" to listOf("required")))
            val car = me.car ?: throw Fail(422, errors = mapOf("car_id" to listOf("required")))
            if (car.plate.isBlank() || (car.modelId == null && car.modelOther.isNullOrBlank())) throw Fail(422, errors = mapOf("car_incomplete" to listOf("incomplete")))
            if (!verified(me)) throw Fail(422, errors = mapOf("driver_is_verified" to listOf("not verified")))
            val date = runCatching { LocalDateTime.parse(str("trip_date"), fmt) }.getOrNull()
            if (date == null || date <= now()) throw Fail(422, errors = mapOf("trip_date" to listOf("future")))
            val pts = (body["points"] as? List<*>)?.mapNotNull { point(it) }?.takeIf { it.size >= 2 } ?: throw Fail(422, message = "Send the pickup and the destination.")
            if (str("from_town") == str("to_town") || metres(pts.first(), pts.last()) < 500) throw Fail(422, message = "Choose two different places.")
            val seats = num("total_seats")?.toInt()?.takeIf { it in 1..8 } ?: throw Fail(422, message = "Offer 1 to 8 seats.")
            val price = num("seat_price_cents")?.toLong()?.takeIf { it >= 0 } ?: throw Fail(422, message = "Missing seat_price_cents.")
            if (price > capTzs(pts.first(), pts.last()) * 100) throw Fail(422, message = "That price is above the limit for this route. Lower it to post.")
            val t = Trip(next(), me.id, str("from_town")!!, str("to_town")!!, date, seats, price, str("description"), str("estimated_time"), pts)
            trips[t.id] = t
            mapOf("data" to tripJson(t, me.id))
        }

        // Driver profile, car and documents.
        route("GET", "car-brands") { user; catalog(brands) }
        route("GET", "car-brands/{id}/models") { user; catalog(models.filterValues { it.first == int("id") }.mapValues { it.value.second }) }
        route("GET", "car-colors") { user; catalog(colors) }
        route("PUT", "users/photo") {
            val me = user
            val data = str("profile")?.takeIf { it.startsWith("data:image/jpeg;base64,") } ?: throw Fail(422, message = "Send a JPEG photo.")
            val name = "p${me.id}_${next()}.jpg"
            photos[name] = Base64.getDecoder().decode(data.substringAfter(','))
            me.image = name
            emptyMap<String, Any>()
        }
        route("PUT", "users") {
            val me = user
            str("description")?.let { me.description = it.take(500) }
            str("")?.let { me.nroDoc = it }
            emptyMap<String, Any>()
        }
        fun saveCar(r: Req, car: Car?): Car {
            val brand = r.num("car_brand_id")?.toInt()?.takeIf { it in brands } ?: throw Fail(422, message = "Choose the make.")
            val color = r.num("car_color_id")?.toInt()?.takeIf { it in colors } ?: throw Fail(422, message = "Choose the colour.")
            val model = r.num("car_model_id")?.toInt()?.also { if (models[it]?.first != brand) throw Fail(422, message = "That model isn't one of this make's.") }
            val year = r.num("year")?.toInt()?.takeIf { it in 1990..now().year + 1 } ?: throw Fail(422, message = "Choose the year.")
            val plate = r.str("patente")?.trim() ?: throw Fail(422, message = "Enter the plate.")
            return (car ?: Car(plate, brand, model, null, color, year)).apply {
                this.plate = plate; brandId = brand; modelId = model; modelOther = if (model == null) r.str("model_other") else null; colorId = color; this.year = year
            }
        }
        route("POST", "cars") { val me = user; me.car = saveCar(this, null); emptyMap<String, Any>() }
        route("PUT", "cars/{id}") {
            val me = user
            if (int("id") != me.id || me.car == null) throw Fail(404, message = "That car isn't yours.")
            me.car = saveCar(this, me.car); emptyMap<String, Any>()
        }
        route("GET", "driver-documents") { docsJson(user) }
        route("POST", "driver-documents/{type}") {
            val me = user
            val d = me.docs.firstOrNull { it.type == params["type"] } ?: throw Fail(404, message = "Unknown document.")
            if (str("image")?.startsWith("data:image/jpeg;base64,") != true) throw Fail(422, message = "Send a JPEG photo.")
            val expires = str("expires_on")?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: throw Fail(422, message = "Give the expiry date as YYYY-MM-DD.") }
            if (d.needsExpiry && (expires == null || expires <= now().toLocalDate())) throw Fail(422, message = "This document needs an expiry date in the future.")
            d.status = "pending"; d.rejectReason = null; d.expiresOn = expires
            docsJson(me)
        }
    }

    /** Who a VelsaRel session belongs to, as VelsaRel answers the carpool server (asked outside `lock`). */
    private fun identify(session: String): Map<*, *> {
        val conn = URI(wallet.url + "api/v1/rides/partner/me").toURL().openConnection() as HttpURLConnection
        return try {
            conn.setRequestProperty("Authorization", "Bearer $session")
            when (conn.responseCode) {
                200 -> Json.parse(conn.inputStream.bufferedReader().readText()) as Map<*, *>
                401 -> throw Fail(401, "unauthorized", "Sign in to VelsaRel again.")
                else -> throw Fail(503, "velsarel_unavailable")
            }
        } catch (e: java.io.IOException) { throw Fail(503, "velsarel_unavailable") } finally { conn.disconnect() }
    }

    /** The session's owner becomes a Ride token: the linked account, a new one, or (with its code) an account opened in Ride. */
    private fun signIn(who: Map<*, *>, code: String?): String {
        val walletId = who["id"].toString(); val phone = who["phone"].toString()
        val u = users.values.firstOrNull { it.walletId == walletId } ?: users.values.firstOrNull { it.phone == phone && it.walletId == null }?.also {
            if (code == null) throw Fail(409, "phone_in_use")
            if (code != it.linkCode) throw Fail(422, "invalid_link_code", "That code isn't right. Get a new one in Ride.")
            it.walletId = walletId; it.linkCode = null
        } ?: User(next(), phone, who["name"].toString(), walletId).also { users[it.id] = it }
        if (u.banned) throw Fail(403, "user_banned")
        return wallet.hex(20).also { tokens[it] = u.id }
    }

    // ── Server ──

    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:${server?.address?.port ?: port}/"

    fun start(): RideServerStub = apply {
        if (server != null) return@apply
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "ride-server-stub").apply { isDaemon = true } }
            createContext("/") { ex -> serve(ex) }
            start()
        }
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow() }
        server = null
    }

    /** Every request handled, as "METHOD path" (no query), oldest first. */
    val log = java.util.concurrent.CopyOnWriteArrayList<String>()

    private fun serve(ex: HttpExchange) {
        var type = "application/json"
        val (status, bytes) = try {
            val path = ex.requestURI.rawPath.trim('/').split('/').joinToString("/") { URLDecoder.decode(it, "UTF-8") }
            log += "${ex.requestMethod} $path"
            if (ex.requestMethod == "GET" && path.startsWith("image/profile/")) {
                type = "image/jpeg"
                200 to (synchronized(lock) { photos[path.removePrefix("image/profile/")] } ?: throw Fail(404, message = "No such photo."))
            } else {
                val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
                }
                val raw = String(ex.requestBody.readBytes(), Charsets.UTF_8)
                @Suppress("UNCHECKED_CAST")
                val body = if (raw.isBlank()) emptyMap<String, Any?>() else Json.parse(raw) as? Map<String, Any?> ?: throw Fail(400, message = "The body isn't a JSON object.")
                val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
                val out = if (ex.requestMethod == "POST" && path == "api/auth/velsarel") {
                    val who = identify(body["token"]?.toString() ?: throw Fail(401, "unauthorized"))
                    synchronized(lock) { mapOf("token" to signIn(who, body["link_code"]?.toString())) }
                } else synchronized(lock) { dispatch(ex.requestMethod, path.removePrefix("api/"), query, body, bearer) }
                200 to Json.write(out).toByteArray()
            }
        } catch (e: Fail) {
            e.status to Json.write(mapOf("error" to e.error, "message" to e.message, "errors" to e.errors)).toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            500 to Json.write(mapOf("message" to "The stand-in failed: $e")).toByteArray()
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(method: String, path: String, query: Map<String, String>, body: Map<String, Any?>, bearer: String): Any? {
        sweep()
        val segs = path.split('/')
        for (r in routes.sortedBy { r -> r.pattern.count { it.startsWith("{") } }) {
            if (r.method != method || r.pattern.size != segs.size) continue
            val params = HashMap<String, String>()
            val match = r.pattern.indices.all { i ->
                val p = r.pattern[i]
                if (p.startsWith("{")) { params[p.trim('{', '}')] = segs[i]; true } else p == segs[i]
            }
            if (match) return r.handler(Req(method, params, query, body, bearer, tokens[bearer]?.let { users[it] }))
        }
        throw Fail(404, message = "Not found: $method $path")
    }
}
