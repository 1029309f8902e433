package com.velsarel.wallet

/** A scanned product. */
data class ScanItem(
    val title: String,
    val description: String,
    val price: Double?,
    val offerPrice: Double?,
    val sourcePrice: String,
    val images: List<String>,
    val collection: String?,
)
