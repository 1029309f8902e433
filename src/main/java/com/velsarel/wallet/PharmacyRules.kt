/*
 * Builds a one-line summary of a listing's hours for the current day in BookingTime.zone. It
 * returns the closed text on a day off or when the day has no windows.
 */
package com.velsarel.wallet

import java.time.ZonedDateTime
import java.util.Locale

object PharmacyRules {

    /// "Today 08:00–20:00" or "Closed today".
    fun today(h: ListingHours, now: ZonedDateTime = ZonedDateTime.now(BookingTime.zone)): String {
        // Day-off entries must match ISO yyyy-MM-dd strings exactly.
        val isOff = h.off.contains(now.toLocalDate().toString())
        // dayOfWeek: MON=1…SUN=7 → dayOfWeek % 7 gives a Sunday-0 index
        val windows = if (isOff) emptyList() else h.week.getOrNull(now.dayOfWeek.value % 7) ?: emptyList()
        if (windows.isEmpty()) return Sw.t("Closed today")
        // Each window is a start/end pair in minutes since midnight, and several windows are
        // joined with commas.
        val span = windows.joinToString(", ") { "${clock(it[0])}–${clock(it[1])}" }
        return Sw.t("Today %s", span)
    }

    /**
     * Hours wrap at 24, so 1440 prints as 00:00 and 1230 as 20:30.
     */
    private fun clock(minutes: Int) =
        String.format(Locale.US, "%02d:%02d", (minutes / 60) % 24, minutes % 60)
}
