package com.velsarel.wallet

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Loads the store's handle stats and its products concurrently. A failed stats
// read yields nulls and a failed products read yields an empty list; the
// listing count covers every product that isn't archived.
suspend fun loadMyStoreCard(
    s: MyShopStore,
    store: Store,
    account: BusinessAccount,
): StoreLoad.Ready = coroutineScope {
    // Both requests start before either is awaited, so they overlap; a failure is caught here and
    // never cancels the other request.
    val slotsDeferred = async { runCatching { store.api.myShopToHandle(account) }.getOrNull() }
    val pointsDeferred = async { runCatching { store.api.myShopProducts(account) }.getOrDefault(emptyList()) }
    val slots = slotsDeferred.await()
    // A null pair leaves both stats fields null.
    StoreLoad.Ready(
        s,
        slots?.first,
        slots?.second,
        pointsDeferred.await().count { it.status != "archived" },
    )
}
