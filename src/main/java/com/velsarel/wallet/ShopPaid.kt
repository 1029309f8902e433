package com.velsarel.wallet

/** A paid marketplace order: its reference, the amount paid and the shop's name. */
data class ShopPaid(val reference: String, val amount: Double, val shopName: String)
