package com.velsarel.wallet

import java.time.Duration
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/** Booking times are shown in Tanzania time (UTC+3). */
object BookingTime {
    /** Display timezone: a fixed UTC+3 offset. */
    val zone: ZoneId = ZoneOffset.ofHours(3)

    /** Parses an ISO offset timestamp; null when it can't be parsed. */
    fun parse(s: String): OffsetDateTime? = runCatching {
        // Any parse failure, including a timestamp with no offset, is swallowed and becomes null.
        OffsetDateTime.parse(s)
    }.getOrNull()

    /** 24-hour "HH:mm" clock time in the display timezone. */
    fun clock(d: OffsetDateTime): String =
        d.atZoneSameInstant(zone).format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Day + date label in the display timezone, e.g. "Fri 24 Apr"; Swahili locale when [Sw.on]. */
    fun dayLabel(d: OffsetDateTime): String = d.atZoneSameInstant(zone).format(
        DateTimeFormatter.ofPattern("EEE d MMM", if (Sw.on) Locale("sw", "TZ") else Locale.getDefault())
    )

    /** Booking span: "Fri 24 Apr, 06:10 – 10:10" or "Fri 24 Apr 09:00 → Sat 25 Apr 15:00".
     *  Null when a date is unparseable. */
    fun span(s: String, e: String): String? {
        val start = parse(s) ?: return null
        val end = parse(e) ?: return null
        // Dates are compared in UTC+3, so 21:00Z and 23:00Z land on the next local day together
        // and get the one-day form.
        val sameDay = start.atZoneSameInstant(zone).toLocalDate() ==
            end.atZoneSameInstant(zone).toLocalDate()
        return if (sameDay) "${dayLabel(start)}, ${clock(start)} – ${clock(end)}"
        else "${dayLabel(start)} ${clock(start)} → ${dayLabel(end)} ${clock(end)}"
    }
    /** Wall-clock "today" in the display timezone. */
    fun today(): LocalDate = LocalDate.now(zone)

    /** Whole-day rental length, rounded up; at least one day. Zero when a date is unparseable. */
    fun rentalDays(start: String, end: String): Int {
        val s = parse(start) ?: return 0
        val e = parse(end) ?: return 0
        // Fractional hours are kept so partial days count: 25 h 30 min is 25.5 h, and ceil(25.5 /
        // 24) gives 2 days.
        val hours = Duration.between(s, e).toMinutes() / 60.0
        // Equal or reversed times give 0 or less, raised to 1.
        return max(1, ceil(hours / 24.0).toInt())
    }

    /** "45 min", "4 h", "2 h 30 min". */
    fun duration(m: Int): String = if (m < 60) {
        Sw.t("%s min", "$m")
    } else if (m % 60 == 0) {
        Sw.t("%s h", "${m / 60}")
    } else {
        // For example, 150 gives "2 h 30 min".
        Sw.t("%s h %s min", "${m / 60}", "${m % 60}")
    }
}
