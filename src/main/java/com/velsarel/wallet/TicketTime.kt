/*
 * Formats ISO-8601 offset timestamps for display in East Africa Time, yielding an empty string
 * when parsing fails.
 */
package com.velsarel.wallet

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object TicketTime {
    // East Africa Time, used for all displayed departure/arrival times
    val eat: ZoneId = ZoneId.of("Africa/Dar_es_Salaam")

    fun time(iso: String): String = runCatching {
        // Converts the instant, not the wall time, so "T12:00Z" shows as 15:00 under UTC+3.
        OffsetDateTime.parse(iso).atZoneSameInstant(eat)
            .format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
    }.getOrDefault("")

    /**
     * Uses the Swahili Tanzania locale when Sw.on is true, else the device default.
     */
    fun day(iso: String): String = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(eat)
            .format(DateTimeFormatter.ofPattern("EEE d MMM", if (Sw.on) Locale("sw", "TZ") else Locale.getDefault()))
    }.getOrDefault("")
}
