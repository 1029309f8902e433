package com.velsarel.wallet

import kotlin.comparisons.compareValues

/** Orders trips by date; trips without a date sort last. */
internal class RideModelLoadFeaturedComparator : Comparator<RideTrip> {
    /**
     * "~" sorts after ASCII digits and letters, so undated trips come last.
     */
    override fun compare(a: RideTrip, b: RideTrip): Int = compareValues(
        a.tripDate ?: "~",
        b.tripDate ?: "~"
    )
}
