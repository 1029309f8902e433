package com.velsarel.wallet

// Launch-city gate for the ride feature.
internal object RideMarket {
    /**
     * These are compile-time constants, so changing them needs a rebuild.
     */
    const val cityEnabled = true
    const val cityName = "Dar es Salaam"
}
