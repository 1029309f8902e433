package com.velsarel.wallet

/** A payable biller with its account input details and amount limits. */
data class Biller(
    val id: String,
    val name: String,
    val category: String,
    val accountKind: String,
    val accountLabel: String,
    val currency: String,
    val minAmount: Long,
    val maxAmount: Long,
)
