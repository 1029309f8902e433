/*
 * Parses and writes server wall-clock timestamps and formats them for UK-English display; label
 * and reviewDate fall back when parse fails.
 */
package com.velsarel.wallet

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

// Server wire shape is Africa/Dar_es_Salaam local wall-clock time
// ("yyyy-MM-dd HH:mm:ss"), not ISO-8601: there is no offset to parse
// and none is sent back.
object RideDates {
    val tz: ZoneId = ZoneId.of("Africa/Dar_es_Salaam")
    private val serverFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.UK)
    private val displayFmt = DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.UK)

    fun parse(raw: String?): ZonedDateTime? = raw?.let {
        runCatching {
            // Only the first 19 characters are parsed, so anything after the seconds is ignored;
            // unparseable text gives null.
            LocalDateTime.parse(it.take(19), serverFmt).atZone(tz)
        }.getOrNull()
    }

    /**
     * Converts to the server zone first, so any instant is sent as local wall-clock time.
     */
    fun server(date: ZonedDateTime): String =
        date.withZoneSameInstant(tz).format(serverFmt)

    fun day(date: LocalDate): String = date.toString()

    fun label(raw: String?): String =
        parse(raw)?.format(displayFmt) ?: "Date to be agreed"

    fun reviewDate(raw: String): String =
        parse(raw)?.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)) ?: ""

    fun duration(raw: String): String {
        val parts = raw.split(":").mapNotNull { it.toIntOrNull() }
        if (parts.size < 2) return raw
        // Example: "01:30" gives 1h 30m, "00:45" gives 45m, and "02:00" gives 2h; non-numeric
        // parts are dropped before the size check.
        return when {
            parts[0] == 0 -> "${parts[1]}m"
            parts[1] == 0 -> "${parts[0]}h"
            else -> "${parts[0]}h ${parts[1]}m"
        }
    }
}
