package com.velsarel.wallet

/**
 * Picks up to three badges (one of each, never the same trip twice): cheapest
 * ride, top-rated driver, and the soonest trip. With a single trip there's
 * nothing to compare, so no badge.
 */
object RideHighlights {

    /** tripId → badge label, decided once per list. */
    fun badges(trips: List<RideTrip>): Map<Int, String> {
        if (trips.size <= 1) return emptyMap()
        val out = mutableMapOf<Int, String>()

        trips.filter { (it.seatPriceCents ?: 0) > 0 }
            .minByOrNull { it.seatPriceCents!! }
            ?.let { out[it.id] = Sw.t("Cheapest") }

        // Only rated drivers compete. If the best one already has Cheapest, no Top rated badge is
        // given.
        trips.filter { (it.user?.ratingCount ?: 0) > 0 }
            .maxByOrNull { it.user?.ratingAvg ?: 0.0 }
            ?.takeIf { it.id !in out }
            ?.let { out[it.id] = Sw.t("Top rated") }

        // "~" sorts after ASCII digits and letters, so undated trips come last.
        trips.minByOrNull { it.tripDate ?: "~" }
            ?.takeIf { it.id !in out }
            ?.let { out[it.id] = Sw.t("Soonest") }

        return out
    }
}
