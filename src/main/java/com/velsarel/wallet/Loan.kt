package com.velsarel.wallet

/** A loan between this account and another party. */
data class Loan(
    val id: String,
    /** This account is the lender. */
    val lent: Boolean,
    val otherName: String?,
    val note: String?,
    val amount: Double,
    val share: Int,
    val repaid: Double,
    val left: Double,
    val currency: String,
    val status: String,
    val offerExpiresAt: String,
)
