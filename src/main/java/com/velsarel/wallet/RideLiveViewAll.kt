package com.velsarel.wallet

/**
 * Live-share state of a trip: the legacy single-sharer view and the list of
 * active shares. Either may be absent.
 */
data class RideLiveViewAll(
    val legacy: RideLiveView?,
    val shares: List<RideShare>?,
)
