/*
 * Loads the shop cart, storing the failure message or clearing it to null, then marks loading
 * done.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun loadShopCart(
    shop: ShopState,
    error: MutableState<String?>,
    loaded: MutableState<Boolean>
) {
    runCatching { shop.loadCart() }
        .onSuccess { error.value = null }
        .onFailure { error.value = it.message }
    // Set on both success and failure.
    loaded.value = true
}
