package com.velsarel.wallet

import java.time.DayOfWeek
import java.time.ZonedDateTime
import kotlin.math.roundToInt

data class RideOffer(
    val from: RideCity, val to: RideCity,
    val date: ZonedDateTime,          // departure moment
    val seats: Int, val priceTZS: Int,
    val notes: String, val city: Boolean = false,
) {
    /** Great-circle distance × 1.25. */
    val meters: Double
        get() = Geo.metres(from.lat, from.lng, to.lat, to.lng) * 1.25

    /** TZS 300/km spread over the seats plus one, rounded to the nearest 500, at least 500. */
    val suggestedPriceTZS: Int
        get() = Math.max(500, ((meters / 1000 * 300) / (seats + 1) / 500).roundToInt() * 500)

    /** The next five weekdays from [date]. */
    val weekdayDates: List<ZonedDateTime>
        get() = weekdays(date, 5)

    companion object {
        // Includes start itself when it is a weekday; a count of zero or less returns an empty
        // list.
        fun weekdays(start: ZonedDateTime, count: Int): List<ZonedDateTime> {
            val out = mutableListOf<ZonedDateTime>()
            // The weekday is judged in RideDates.tz, so an instant late on Friday elsewhere can
            // count as Saturday here.
            var d = start.withZoneSameInstant(RideDates.tz)
            while (out.size < count) {
                if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) out.add(d)
                // plusDays keeps the local time of day across daylight-saving changes.
                d = d.plusDays(1)
            }
            return out
        }
    }
}
