/*
 * Fetches a store's orders and products concurrently, then passes each list to its callback,
 * orders first.
 */
package com.velsarel.wallet

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads orders and products concurrently and hands each list on.
suspend fun loadMyStoreSheet(
    store: Store,
    account: BusinessAccount,
    orders: (List<MyShopOrder>) -> Unit,
    products: (List<MyShopProduct>) -> Unit,
) = coroutineScope {
    val ordersDeferred = async { store.api.myShopOrders(account) }
    val productsDeferred = async { store.api.myShopProducts(account) }
    // If either fetch throws, coroutineScope cancels the other and rethrows, so the products
    // callback doesn't run.
    orders(ordersDeferred.await())
    products(productsDeferred.await())
}
