/*
 * Runs order actions from a screen through store.api and shows their progress in Compose state.
 * orderScreenRun sets the busy flag, builds the request body, and launches the call in the given
 * scope. It then passes the returned order to the callback or stores the error message, and clears
 * the busy flag in both cases.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readOrderText(state: MutableState<String>): String {
    return state.value
}

private fun readOrderFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setOrderFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setBusyFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readErrorText(state: MutableState<String?>): String? {
    return state.value
}

private fun setErrorText(state: MutableState<String?>, s: String?) {
    state.value = s
}

// Sends an order action; a refund covers the amount left and restocks only when nothing was refunded yet.
internal fun orderScreenRun(
    order: MyShopOrder,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<String?>,
    function: (MyShopOrder) -> Unit,
    store: Store,
    account: BusinessAccount,
    s: String
) {
    setBusyFlag(state, true)
    setErrorText(state1, null)
    // For example, left 12.5 and refunded 0.0 send amount 12.5 with restock true, while any other
    // action sends an empty object.
    val object_ = if (s == "refund") {
        JSONObject().put("amount", order.left).put("restock", order.refunded == 0.0)
    } else {
        JSONObject()
    }
    scope.launch {
        val result = try {
            Result.success(store.api.myShopOrderAction(account, order.id, s, object_))
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            function(result.getOrThrow())
        }
        // On failure the error text takes the exception message, which can be null, so no error
        // text may show.
        val e = result.exceptionOrNull()
        if (e != null) {
            setErrorText(state1, e.message)
        }
        setBusyFlag(state, false)
    }
}

private fun orderRefundClick(
    state: MutableState<Boolean>,
    order: MyShopOrder,
    scope: CoroutineScope,
    state1: MutableState<Boolean>,
    state2: MutableState<String?>,
    function: (MyShopOrder) -> Unit,
    store: Store,
    account: BusinessAccount
) {
    // The order flag is cleared before the refund request starts, not when it completes.
    setOrderFlag(state, false)
    orderScreenRun(order, scope, state1, state2, function, store, account, "refund")
}
