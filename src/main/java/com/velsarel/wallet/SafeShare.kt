package com.velsarel.wallet

/** An outstanding share link. */
data class SafeShare(
    val id: String,
    val recipient: String,
    val docCount: Int,
    val expiresAt: String,
    val revoked: Boolean,
    val live: Boolean,
    val opens: Int,
)
