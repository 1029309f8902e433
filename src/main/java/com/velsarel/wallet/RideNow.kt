package com.velsarel.wallet

import java.time.Duration
import java.time.ZonedDateTime
import java.util.Locale
import kotlin.math.roundToInt

// Right-now discovery: picks rides departing soon near the passenger.

object RideNow {
    const val WINDOW_MINUTES = 60L
    const val GRACE_MINUTES = 10L

    fun minutesUntil(trip: RideTrip, now: ZonedDateTime): Long? {
        val at = RideDates.parse(trip.tripDate) ?: return null
        // toMinutes truncates toward zero: 59 s ahead and 59 s past both give 0.
        return Duration.between(now, at).toMinutes()
    }

    // Prefers the trip's own pickup distance, else computes it from the pickup point.
    fun distanceM(trip: RideTrip, near: Pair<Double, Double>): Double? =
        trip.pickupDistanceM
            ?: trip.pickup?.let { Geo.metres(it.first, it.second, near.first, near.second) }

    // Trips within the pre-departure window with a free seat, nearest first, soonest
    // as the tie-break.
    fun select(trips: List<RideTrip>, near: Pair<Double, Double>, now: ZonedDateTime): List<RideTrip> =
        trips
            .filter { t ->
                val mins = minutesUntil(t, now) ?: return@filter false
                // Keeps trips from 10 min past to 60 min ahead, both ends included. An unknown
                // seat count counts as free.
                mins in -GRACE_MINUTES..WINDOW_MINUTES && (t.seatsAvailable ?: 1) > 0
            }
            .sortedWith(compareBy(
                { distanceM(it, near) ?: Double.MAX_VALUE },
                { minutesUntil(it, now) }
            ))

    // Non-positive minutes read as "leaving now".
    fun label(distanceM: Double?, minutes: Long?): String = listOfNotNull(
        distanceM?.let {
            // Rounds to the nearest 50 m with a floor of 50: 974 m reads "950 m", 0 m reads "50
            // m". Locale.US keeps the km decimal as a dot.
            if (it < 1000) Sw.t("%d m away", ((it / 50).roundToInt() * 50).coerceAtLeast(50))
            else Sw.t("%s km away", String.format(Locale.US, "%.1f", it / 1000))
        },
        minutes?.let {
            if (it <= 0) Sw.t("leaving now")
            else Sw.t("leaves in %d min", it)
        }
    ).joinToString(" · ")

    // "Leave now" departure instant: ten minutes from now, snapped to a clean minute.
    fun leavingNowDeparture(now: ZonedDateTime): ZonedDateTime =
        now.plusMinutes(10).withSecond(0).withNano(0)
}
