package com.velsarel.wallet

// A gift of money tied to a purpose, with an expiry.

data class PurposeGift(
    val id: String,
    val purpose: String,
    val sent: Boolean,
    val otherName: String?,
    val note: String?,
    val total: Double,
    val spent: Double,
    val left: Double,
    val currency: String,
    val status: String,
    val expiresAt: String,
)
