package com.velsarel.wallet

/** Fare timing constants. */
object RideFarePolicy {
    /** Release window before travel, in hours. */
    const val releaseHours = 6

    /** Release window before travel for city routes, in hours. */
    const val cityReleaseHours = 2

    /** Pay-before window before departure, in minutes. */
    const val payBeforeMinutes = 60
}
