/*
 * Holds a shop's QR link, optional number, name and verified flag.
 */
package com.velsarel.wallet

data class ShopCode(
    val url: String,
    val number: String?,
    val name: String,
    val verified: Boolean,
)
