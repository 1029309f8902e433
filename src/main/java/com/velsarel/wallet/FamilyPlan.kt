/*
 * Immutable record of one family plan's amounts, currency, renewal string and flags.
 */
package com.velsarel.wallet

data class FamilyPlan(
    val id: String,
    val giving: Boolean,
    val otherName: String,
    val amount: Double,
    val currency: String,
    val left: Double,
    val spent: Double,
    val renewsAt: String,
    val short: Boolean,
)
