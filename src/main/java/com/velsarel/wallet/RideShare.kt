package com.velsarel.wallet

/** One active live share on a trip: who shares ("rider" or "driver"), where, and when it was last updated (ISO-8601). */
data class RideShare(
    val userId: Int,
    val role: String,
    val name: String?,
    val lat: Double,
    val lng: Double,
    val updatedAt: String?,
)
