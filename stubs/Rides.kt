// The wallet stand-in's ride endpoints: GET api/v1/rides/partner/me (how the carpool stand-in, RideServerStub,
// checks a VelsaRel session), the ride fares held in escrow (GET/POST api/v1/ride-fares, POST .../settle and
// .../no-show: none → held when the rider pays → settled to the driver RideFarePolicy's 6 hours (2 in the city)
// after departure, or refunded on a cancel before departure; a reported no-show keeps it held) and POST
// api/v1/rides/pickup-order (the shortest straight-line order through the pickups, at 25 km/h).
package com.velsarel.wallet.stubs

import com.velsarel.wallet.stubs.WalletApiStub.Fail
import com.velsarel.wallet.stubs.WalletApiStub.User
import java.time.ZoneId
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A rider's fare on a trip: what was taken from the wallet, and where it stands. */
class RideFare(
    val tripId: Int, val phone: String, val paid: Double, val discount: Double, val driverPhone: String,
    val departure: java.time.LocalDateTime, val city: Boolean,
) {
    @Volatile var status = "held"
    @Volatile var reported = false
}

private val fareTables = WeakHashMap<WalletApiStub, MutableMap<Pair<Int, String>, RideFare>>()
private val carpools = WeakHashMap<WalletApiStub, RideServerStub>()

/** Fares by (trip id, rider's international digits). Read without `lock` by the carpool stand-in. */
val WalletApiStub.rideFares: MutableMap<Pair<Int, String>, RideFare>
    get() = synchronized(fareTables) { fareTables.getOrPut(this) { ConcurrentHashMap() } }

/** The carpool stand-in this wallet answers for (it registers itself). */
var WalletApiStub.carpool: RideServerStub?
    get() = synchronized(carpools) { carpools[this] }
    set(v) { synchronized(carpools) { carpools[this] = v } }

/** Whether [phone] has paid for the seat on [tripId] (the carpool server keeps paid seats). */
fun WalletApiStub.fareHeld(tripId: Int, phone: String): Boolean = rideFares[tripId to phone]?.status in setOf("held", "settled")

private val dar = ZoneId.of("Africa/Dar_es_Salaam")

/** A held fare goes to the driver once the release time after departure has passed, unless a no-show was reported. */
private fun WalletApiStub.settle(f: RideFare) {
    if (f.status != "held" || f.reported) return
    if (now() < f.departure.plusHours(if (f.city) 2L else 6L).atZone(dar).toInstant()) return
    users[f.driverPhone]?.let { post(it, "ride_fare_payout", f.paid + f.discount, it.currency, "Ride fare · trip ${f.tripId}") }
    f.status = "settled"
}

private fun metres(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val dLat = Math.toRadians(b.first - a.first); val dLng = Math.toRadians(b.second - a.second)
    val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2) * sin(dLng / 2)
    return 2 * 6_371_000.0 * asin(sqrt(h))
}

private fun WalletApiStub.Req.tripId(): Int = num("tripId")?.toInt() ?: throw Fail(400, "Missing tripId.")

private fun WalletApiStub.fareOf(me: User, tripId: Int): RideFare? = rideFares[tripId to me.phone]?.also { settle(it) }

internal fun WalletApiStub.rideRoutes() {
    route("GET", "api/v1/rides/partner/me") { mapOf("id" to me.id, "phone" to me.phone, "name" to me.name) }

    route("GET", "api/v1/ride-fares") {
        val f = fareOf(me, tripId())
        mapOf("status" to (f?.status ?: "none"), "reported" to (f?.reported == true))
    }
    // The first ride of a rider a friend invited is half price, up to TZS 5,000.
    route("POST", "api/v1/ride-fares") {
        val id = tripId()
        fareOf(me, id)?.takeIf { it.status != "refunded" }?.let { return@route mapOf("status" to it.status, "creditUsedCents" to 0, "discountCents" to 0) }
        val seat = carpool?.seat(id, me.phone) ?: throw Fail(409, "Your seat isn't confirmed yet.")
        val price = seat.priceCents / 100.0
        val first = me.referredBy != null && rideFares.keys.none { it.second == me.phone }
        val discount = if (first) minOf(price * 0.5, 5_000.0) else 0.0
        post(me, "ride_fare", -(price - discount), me.currency, "Ride · ${seat.route}")
        rideFares[id to me.phone] = RideFare(id, me.phone, price - discount, discount, seat.driverPhone, seat.departure, seat.city)
        mapOf("status" to "held", "creditUsedCents" to 0, "discountCents" to (discount * 100).roundToInt())
    }
    // Cancelling before departure gives the whole fare back.
    route("POST", "api/v1/ride-fares/settle") {
        val id = tripId()
        val f = fareOf(me, id) ?: return@route mapOf("status" to "none")
        val departure = carpool?.departure(id)?.atZone(dar)?.toInstant()
        if (f.status == "held" && departure != null && now() < departure) {
            post(me, "ride_fare_refund", f.paid, me.currency, "Ride fare refund · trip $id")
            f.status = "refunded"
        }
        mapOf("status" to f.status)
    }
    route("POST", "api/v1/ride-fares/no-show") {
        val id = tripId()
        val f = fareOf(me, id)?.takeIf { it.status == "held" } ?: throw Fail(409, "There is no fare held for this trip.")
        val departure = carpool?.departure(id)?.atZone(dar)?.toInstant()
        if (departure == null || now() < departure) throw Fail(409, "You can report this once the trip was due to leave.")
        f.reported = true
        Unit
    }

    route("POST", "api/v1/rides/pickup-order") {
        fun point(o: Any?) = (o as? Map<*, *>)?.let { (it["lat"] as Number).toDouble() to (it["lng"] as Number).toDouble() } ?: throw Fail(400, "Send start, end and stops.")
        val start = point(body["start"]); val end = point(body["end"])
        val stops = (body["stops"] as? List<*>).orEmpty().map { it as Map<*, *>; it["id"].toString() to point(it) }
        if (stops.size > 8) throw Fail(400, "Too many stops.")
        fun minutes(a: Pair<Double, Double>, b: Pair<Double, Double>) = (metres(a, b) / 1000 / 25 * 60).roundToInt()
        fun orders(left: List<Pair<String, Pair<Double, Double>>>): List<List<Pair<String, Pair<Double, Double>>>> =
            if (left.isEmpty()) listOf(emptyList()) else left.flatMap { s -> orders(left - s).map { listOf(s) + it } }
        val best = orders(stops).minBy { o -> (listOf(start) + o.map { it.second } + end).zipWithNext { a, b -> metres(a, b) }.sum() }
        val legs = (listOf(start) + best.map { it.second }).zipWithNext { a, b -> minutes(a, b) }
        mapOf(
            "order" to best.mapIndexed { i, s -> mapOf("id" to s.first, "minutes" to legs[i]) },
            "totalMinutes" to legs.sum() + minutes(best.lastOrNull()?.second ?: start, end),
            "source" to "straight",
        )
    }
}
