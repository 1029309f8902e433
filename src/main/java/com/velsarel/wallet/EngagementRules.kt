/*
 * Turns raw location data into short user-facing strings: a distance label and a one-line sharing
 * status.
 */
package com.velsarel.wallet

import java.util.Locale
import kotlin.math.max

object EngagementRules {
    // Kilometres with one decimal from 1 km up, otherwise metres floored to 10.
    fun distance(meters: Float): String =
        if (meters >= 1000) java.lang.String.format(Locale.US, "%.1f km", meters / 1000)
        else "${(meters / 10).toInt() * 10} m"

    // One-line status of the other party's location sharing.
    fun statusLine(room: EngagementRoom, other: OtherPosition?, away: String?): String {
        other ?: return Sw.t("%s isn't sharing their location yet.", room.otherName)
        // A position 60 s or older counts as stale and wins over any distance. 150 s gives 2 min,
        // and max keeps the figure at least 1.
        val age = other.secondsAgo
        if (age >= 60) return Sw.t(
            "%s's location was last updated %s min ago.", room.otherName, max(1, age / 60).toString()
        )
        // A fresh position with no distance text falls back to the plain sharing sentence.
        return away?.let { Sw.t("%s is %s away", room.otherName, it) }
            ?: Sw.t("%s is sharing their location.", room.otherName)
    }
}
