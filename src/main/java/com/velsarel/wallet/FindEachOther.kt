package com.velsarel.wallet

import java.net.URLEncoder
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONObject

object FindEachOther {
    /** Auto-open the overlay this long before scheduled departure. */
    const val LEAD_MINUTES = 30L
    /** …and keep it open this long past departure, until the ride is picked up. */
    const val AFTER_MINUTES = 30L
    /** Map refresh cadence. */
    const val UPDATE_MS = 15_000L

    /** Pure: is the map window open? Keyed off departure. */
    fun window(departure: ZonedDateTime?, now: ZonedDateTime, pickedUp: Boolean): Boolean {
        if (departure == null || pickedUp) return false
        // Both ends are inclusive: for a 10:00 departure the window is open from 09:30 through
        // 10:30 exactly.
        return !now.isBefore(departure.minusMinutes(LEAD_MINUTES)) &&
            !now.isAfter(departure.plusMinutes(AFTER_MINUTES))
    }

    /**
     * Pure: keep only the partner's live point; null if sharing off / empty / own record,
     * or if the sharer is not my ride partner (a passenger when I drive, else the driver).
     */
    fun visibleOther(
        view: RideLiveView?, me: Int?, driverId: Int?,
        passengerIds: Set<Int>, iAmDriver: Boolean,
    ): RideLiveView? {
        val v = view ?: return null
        // Missing coordinates, a missing sharer, or my own record all hide the point; a null me
        // never matches a sharer.
        if (!v.active || v.lat == null || v.lng == null || v.sharerId == null || v.sharerId == me) return null
        // A driver may see any listed passenger; a passenger sees only the driver, never other
        // passengers.
        val partner = if (iAmDriver) passengerIds.contains(v.sharerId) else v.sharerId == driverId
        return if (partner) v else null
    }

    /**
     * Great-circle distance in metres between two (lat, lng) points — the shortest
     * along-the-surface path ("as the crow flies"), straighter and shorter than driving.
     */
    fun distanceM(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(b.first - a.first)
        val dLng = Math.toRadians(b.second - a.second)
        val h = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(a.first)) * Math.cos(Math.toRadians(b.first)) *
            Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // h ranges 0 to 1; 2·asin(√h) is the central angle in radians, times the mean radius in
        // metres.
        return r * 2 * Math.asin(Math.sqrt(h))
    }

    /** "Right here" / "1.2 km apart" / "850 m apart". */
    fun distanceLabel(m: Double): String = when {
        m < 50 -> Sw.t("Right here")
        // Rounded to the nearest 10 m, e.g. 847 m shows as "850 m apart".
        m < 1000 -> Sw.t("%d m apart", (m / 10).roundToInt() * 10)
        else -> Sw.t("%s km apart", "%.1f".format(Locale.US, m / 1000))
    }

    /** Age of an ISO instant in seconds (null if unparsable). */
    fun ageSeconds(recordedAt: String?, now: OffsetDateTime = OffsetDateTime.now()): Long? {
        if (recordedAt == null) return null
        // A timestamp ahead of now counts as 0 seconds old; an unparsable one yields null rather
        // than throwing.
        return runCatching { Duration.between(OffsetDateTime.parse(recordedAt), now).seconds.coerceAtLeast(0) }.getOrNull()
    }

    // Null-tolerant numeric read — org.json's optDouble(name) returns NaN (not null)
    // for a missing key.
    private fun dbl(obj: JSONObject, k: String): Double? =
        if (obj.isNull(k) || !obj.has(k)) null else obj.optDouble(k).takeIf { !it.isNaN() }

    /** Parse the single-partner live location response. */
    fun parseView(r: JSONObject): RideLiveView? {
        val data = r.optJSONObject("data") ?: return null
        val sharer = data.optJSONObject("sharer")
        return RideLiveView(
            active = data.optBoolean("is_active"),
            lat = dbl(data, "lat"),
            lng = dbl(data, "lng"),
            recordedAt = data.optString("recorded_at").ifEmpty { null }.takeUnless { data.isNull("recorded_at") },
            sharerId = sharer?.let { if (it.has("id")) it.optInt("id") else null },
            sharerName = sharer?.optString("name"),
        )
    }

    /** Every sharer with coordinates; null if the response has no shares array. */
    fun parseShares(r: JSONObject): List<RideShare>? {
        val arr = r.optJSONArray("shares") ?: return null
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.mapNotNull { s ->
            val lat = dbl(s, "lat") ?: return@mapNotNull null
            val lng = dbl(s, "lng") ?: return@mapNotNull null
            // optInt gives 0 for a missing key, so has() keeps an absent id from posing as user 0.
            if (!s.has("user_id")) return@mapNotNull null
            RideShare(
                userId = s.optInt("user_id"),
                role = s.optString("role"),
                name = s.optString("name").ifEmpty { null }.takeUnless { s.isNull("name") },
                lat = lat, lng = lng,
                updatedAt = s.optString("updated_at").ifEmpty { null }.takeUnless { s.isNull("updated_at") },
            )
        }
    }

    /**
     * Who to draw for each role: I'm the DRIVER → show every passenger on board;
     * I'm a PASSENGER → show the driver.
     * Back-compat: shares absent (null) → fall back to the legacy single partner point.
     */
    fun visibleShares(
        view: RideLiveViewAll?, me: Int?, driverId: Int?,
        passengerIds: Set<Int>, iAmDriver: Boolean,
    ): List<RideShare> {
        // A present but empty shares list returns nothing; only a missing list uses the legacy
        // point.
        if (view?.shares != null) {
            return view.shares.filter { s ->
                if (me != null && s.userId == me) return@filter false
                if (iAmDriver) s.role == "rider" && s.userId in passengerIds
                else s.role == "driver" && s.userId == driverId
            }
        }
        // No shares list: fall back to the legacy single point.
        return listOfNotNull(visibleOther(view?.legacy, me, driverId, passengerIds, iAmDriver)?.let { o ->
            RideShare(o.sharerId!!, if (iAmDriver) "rider" else "driver", o.sharerName, o.lat!!, o.lng!!, o.recordedAt)
        })
    }

    /** A rider's map pin: the rider's own pickup, else the trip's pickup. */
    fun pickupFor(rider: RideUser?, trip: RideTrip): Pair<Double, Double>? =
        rider?.pickup ?: trip.pickup

    /** geo: URI for a directions intent to [p], labelled with [label]. */
    fun directionsUri(p: Pair<Double, Double>, label: String): String =
        "geo:${p.first},${p.second}?q=${p.first},${p.second}(${URLEncoder.encode(label, "UTF-8").replace("+", "%20")})"

    /**
     * passenger_ids that have a driver-confirmed pickup.
     * Takes the full pickups response (`{data:[{passenger_id,phase}]}`) and filters
     * to phase=picked_up here.
     */
    fun parsePickedUp(r: JSONObject): Set<Int> {
        val arr = r.optJSONArray("data") ?: return emptySet()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("phase") == "picked_up" }
            .map { it.optInt("passenger_id") }.toSet()
    }
}
