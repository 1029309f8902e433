package com.velsarel.wallet

import java.time.LocalDate

/** The search filter for rides. */
data class RideQuery(
    val from: RideCity?, val to: RideCity?, val day: LocalDate?,
    val city: Boolean = false, val near: Pair<Double, Double>? = null, val seats: Int = 1,
    val now: Boolean = false,
)
