package com.velsarel.wallet

/** Live position of a trip's sharer, as a rider sees it. */
data class RideLiveView(
    val active: Boolean,
    val lat: Double?,
    val lng: Double?,
    val recordedAt: String?,
    val sharerId: Int?,
    val sharerName: String?,
)
