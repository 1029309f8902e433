/*
 * Submits an action on one order through orderAction; on success it bumps the reload counter and
 * refreshes the store, on failure it stores the exception message as the error, and busy is
 * cleared either way.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ShopOrderActionSubmit(
    private val shop: ShopState,
    private val id: Int,
    private val action: String,
    private val problem: MutableState<String>,
    private val store: Store,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        runCatching {
            // Only "report" sends the trimmed problem text; every other action sends an empty JSON
            // body.
            val body = if (action == "report") JSONObject().put("problem", problem.value.trim()) else JSONObject()
            orderAction(shop.api, id, action, body)
        }.onSuccess {
            reload.intValue += 1
            store.refresh()
        }.onFailure { error.value = it.message }
        busy.value = false
    }
}
