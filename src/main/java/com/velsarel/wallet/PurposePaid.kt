/*
 * Result of paying a shop: amount, shop name and balance left.
 */
package com.velsarel.wallet

data class PurposePaid(
    val amount: Double,
    val shopName: String,
    val left: Double,
)
