/*
 * Holds one scanned item's title and its current and previous prices; pick defaults to true.
 */
package com.velsarel.wallet

data class ScanUpdate(
    val id: Long,
    val title: String,
    val price: Double,
    val offerPrice: Double?,
    val wasPrice: Double,
    val wasOffer: Double?,
    val clearBadge: Boolean,
    val big: Boolean,
    val pick: Boolean = true,
)
