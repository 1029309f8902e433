package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads orders and products concurrently into the given states.
suspend fun loadMyStoreSheet(
    store: Store,
    account: BusinessAccount,
    orders: MutableState<List<MyShopOrder>>,
    products: MutableState<List<MyShopProduct>>,
) = coroutineScope {
    val ordersDeferred = async { myShopOrders(store.api, account) }
    val productsDeferred = async { myShopProducts(store.api, account) }
    // A failure in either request cancels the other and is rethrown; if products fails, orders
    // already holds its new list.
    orders.value = ordersDeferred.await()
    products.value = productsDeferred.await()
}
