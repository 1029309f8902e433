/*
 * Holds Compose state helpers for a shop screen: typed accessors read or write single state
 * values, and three updaters change the shop, the order list or a counter. Each updater that
 * succeeds increments store.businessVersion, so code that watches that number can react. setStatus
 * runs its server call in the given scope.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readShop(state: MutableState<MyShopStore?>): MyShopStore? = state.value
private fun readOrders(state: MutableState<List<MyShopOrder>?>): List<MyShopOrder>? = state.value
private fun readProducts(state: MutableState<List<MyShopProduct>>): List<MyShopProduct> = state.value
private fun readError(state: MutableState<String?>): String? = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLoading(state: MutableState<Boolean>): Boolean = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readSelectedId(state: MutableState<Long?>): Long? = state.value
private fun readVisible(state: MutableState<Boolean>): Boolean = state.value
private fun setVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCount(state: MutableIntState): Int = state.intValue

// Marks busy, asks the server for the new shop status and publishes the result or the error.
private fun setStatus(scope: CoroutineScope, busy: MutableState<Boolean>, store: Store, account: BusinessAccount, shop: MutableState<MyShopStore?>, error: MutableState<String?>, status: String) {
    setBusy(busy, true)
    // Busy is cleared after runCatching, so it resets on success and on failure alike, and a
    // failure keeps the old shop and leaves businessVersion unchanged.
    scope.launch { runCatching { store.api.setMyShopStatus(account, status) }.onSuccess { shop.value = it; error.value = null; store.businessVersion++ }.onFailure { error.value = it.message }; setBusy(busy, false) }
}

private fun orderChanged(store: Store, orders: MutableState<List<MyShopOrder>?>, changed: MyShopOrder) {
    // Every order whose id matches is replaced, so with ids [1, 2] and changed id 2 the list
    // becomes [1, changed]. A null list stays null, but the version still increments.
    orders.value = readOrders(orders)?.map { if (it.id == changed.id) changed else it }; store.businessVersion++
}

private fun countIncremented(store: Store, state: MutableIntState) {
    // The count is read and then written back plus one, so 4 becomes 5 before the version
    // increments.
    state.intValue = readCount(state) + 1; store.businessVersion++
}
