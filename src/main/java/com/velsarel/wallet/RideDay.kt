package com.velsarel.wallet

import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Display labels for the driver's date picker and trip cards.
 *
 *  Labels follow the app language, so "Today" is translated through [Sw]. */
object RideDay {

    /** Swahili (Tanzania) when [Sw] is on, British English otherwise. */
    private val locale: Locale
        get() = if (Sw.on) Locale("sw", "TZ") else Locale.UK

    /**
     * Converts to RideDates.tz first, so clock times follow that zone whatever offset the
     * timestamp carried.
     */
    private fun fmt(pattern: String, d: ZonedDateTime): String =
        d.withZoneSameInstant(RideDates.tz).format(DateTimeFormatter.ofPattern(pattern, locale))

    fun today(): LocalDate = LocalDate.now(RideDates.tz)

    /** The next [n] days starting today. */
    fun next(n: Int): List<LocalDate> = (0 until n).map { today().plusDays(it.toLong()) }

    /** "Today" / "Tomorrow" / "Fri 12 Jun" — the full label the picker shows. */
    fun long(d: LocalDate): String = when (d) {
        // Compared as calendar dates in RideDates.tz, not the device zone.
        today() -> Sw.t("Today")
        today().plusDays(1) -> Sw.t("Tomorrow")
        else -> d.format(DateTimeFormatter.ofPattern("EEE d MMM", locale))
    }

    /** Short uppercase weekday for the picker tile ("MON"). */
    fun weekday(d: LocalDate): String =
        d.format(DateTimeFormatter.ofPattern("EEE", locale)).uppercase(locale)

    /** Day of month ("3") for the picker tile. */
    fun dayNumber(d: LocalDate): String = d.dayOfMonth.toString()

    /** A card label for a departure timestamp, e.g. "Tomorrow", "Fri 12 Jun".
     *  Falls back to "Date to be agreed" when the timestamp can't be parsed. */
    fun dayLabel(raw: String?): String {
        val d = RideDates.parse(raw) ?: return Sw.t("Date to be agreed")
        return long(d.toLocalDate())
    }

    /** First name plus the initial of the last name, e.g. "Jane D.". */
    fun shortName(name: String): String {
        val parts = name.split(" ").filter { it.isNotEmpty() }
        // Uses the first and last words, so "Jane Mary Doe" gives "Jane D.". Empty pieces from
        // repeated spaces are dropped.
        if (parts.size > 1) return "${parts[0]} ${parts.last().first()}."
        // A single word comes back unchanged.
        return name
    }

    /** Departure + arrival clock times for a trip. Arrival comes from the
     *  driver's estimated time ("HH:MM") added to the departure; either is null
     *  if it can't be read. */
    fun times(trip: RideTrip): Pair<String?, String?> {
        val dep = RideDates.parse(trip.tripDate) ?: return null to null
        val depStr = fmt("HH:mm", dep)
        var arrStr: String? = null
        val parts = (trip.estimatedTime ?: "").split(":").mapNotNull { it.toIntOrNull() }
        // Estimated time is read as hours:minutes, so "02:30" adds 150 minutes. Fewer than two
        // numeric parts, as in "2h", leaves arrival null.
        if (parts.size >= 2) arrStr = fmt("HH:mm", dep.plusMinutes((parts[0] * 60 + parts[1]).toLong()))
        return depStr to arrStr
    }

}
