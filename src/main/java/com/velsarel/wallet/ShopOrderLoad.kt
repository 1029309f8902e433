/*
 * Fetches one shop order by id into shared state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun loadShopOrder(
    shop: ShopState,
    id: Int,
    order: MutableState<ShopModel.Order?>,
    error: MutableState<String?>,
) {
    // Success clears error. Failure keeps the previous order and stores the exception's message,
    // which may be null.
    runCatching { shopOrder(shop.api, id) }
        .onSuccess { order.value = it; error.value = null }
        .onFailure { error.value = it.message }
}
