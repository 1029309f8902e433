/*
 * Fetches orders via myOrders into state; on failure it records the message and sets an empty list
 * so the screen leaves its loading state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

class ShopOrdersViewLoad(
    private val shop: ShopState,
    private val orders: MutableState<List<ShopModel.Order>?>,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        runCatching { myOrders(shop.api) }
            .onSuccess { orders.value = it }
            .onFailure {
                error.value = it.message
                orders.value = emptyList()
            }
    }
}
