/*
 * Holds a product listing's title, optional photo, price, status and stock.
 */
package com.velsarel.wallet

data class MyShopProduct(
    val title: String, val photo: String?, val price: Double, val status: String, val stock: Int
)
