package com.velsarel.wallet

/** Storefront headline: name, verified flag and currency. */
data class ShopPreview(val name: String, val verified: Boolean, val currency: String)
