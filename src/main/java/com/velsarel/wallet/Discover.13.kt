/*
 * Produces the bookable hour slots for a date as "HH:mm" strings, either stepping hourly from
 * parsed open and close times or falling back to fixed slot sets chosen by DHUTIL.isWorkingDay.
 * For today, it drops slots that start within twenty minutes. Beside this sit a one-decimal number
 * formatter, a cadence enum carrying chip labels, and a composable label-and-value fee row.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

private val HOMEDAYS = listOf("Mon" to "MON", "Tue" to "TUE", "Wed" to "WED", "Thu" to "THU", "Fri" to "FRI", "Sat" to "SAT", "Sun" to "SUN")

private val WORKWEEK = listOf("Mon" to "MON", "Tue" to "TUE", "Wed" to "WED", "Thu" to "THU", "Fri" to "FRI", "Sat" to "SAT")

private fun buildHours(open: String?, close: String?, date: LocalDate): List<String> {
    val raw = when {
        !open.isNullOrBlank() && !close.isNullOrBlank() -> {
            // If either time fails to parse, the result is an empty list and the fixed fallback
            // slots are not used.
            val oT = open.runCatching { LocalTime.parse(this) }.getOrNull() ?: return emptyList()
            var cT = close.runCatching { LocalTime.parse(this) }.getOrNull() ?: return emptyList()
            // A close time before the open time means the hours run past midnight: with 22:00 to
            // 02:00 the result is 22:00, 23:00, 00:00, 01:00 and 02:00.
            var wrap = cT.isBefore(oT)
            val out = mutableListOf<String>()
            val fmt = DateTimeFormatter.ofPattern("HH:mm")
            var cur = oT
            // LocalTime wraps at midnight, so stop once the next slot would roll over, unless the hours run past midnight
            while (wrap || !cur.isAfter(cT)) { out += cur.format(fmt); val next = cur.plusHours(1); if (next.isBefore(cur)) { if (!wrap) break; wrap = false }; cur = next }
            out
        }
        DHUTIL.isWorkingDay(date) -> listOf("08:00", "10:00", "14:00", "18:00")
        else -> listOf("10:00", "14:00")
    }
    if (date == LocalDate.now()) {
        val cutoff = LocalTime.now().plusMinutes(20)
        return raw.filter { LocalTime.parse(it).isAfter(cutoff) }
    }
    return raw
}

/**
 * Rounds to tenths first, then splits into whole and tenth digits, so -2.46 becomes -25 and then
 * "-2.5".
 */
private fun Double.fmt1(): String { val t = kotlin.math.round(this * 10).toLong(); val w = kotlin.math.abs(t) / 10; val d = kotlin.math.abs(t) % 10; return (if (t < 0) "-" else "") + "$w.$d" }

enum class DHCADENCE(val chip: String) { DAILY("Daily"), WEEKLY("Weekly"), ONETIME("One-time") }

@Composable internal fun bookListingSheetFeeRow(k: String, v: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(k, fontSize = ZonaTypowr.small, color = ZonaInk3); Text(v, fontSize = ZonaTypowr.small, fontWeight = FontWeight.SemiBold, color = ZonaInk)
    }
}
