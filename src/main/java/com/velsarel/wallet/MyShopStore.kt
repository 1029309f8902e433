/*
 * Holds a store's handle, display name, status and currency code.
 */
package com.velsarel.wallet

data class MyShopStore(val handle: String, val name: String, val status: String, val currency: String)
