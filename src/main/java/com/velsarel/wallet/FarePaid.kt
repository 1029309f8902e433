/*
 * Immutable fare-payment result: a status string plus credit and discount in cents.
 */
package com.velsarel.wallet

data class FarePaid(
    val status: String,
    val creditUsedCents: Int,
    val discountCents: Int,
)
