package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray

/**
 * Sends the checkout request and maps each outcome to the checkout view's state:
 * success, price change, short balance, rejection, or an unconfirmed payment.
 */
internal suspend fun payCheckout(
    store: Store,
    cart: List<ShopModel.CartStore>,
    keyState: MutableState<String>,
    shop: ShopState,
    newTotalsState: MutableState<Map<Int, ShopModel.NewTotal>>,
    resultState: MutableState<Pair<String, List<ShopModel.Order>>>,
    unclearState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    shortState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        val response = store.api.shopCheckout(
            keyState.value,
            JSONArray(cart.map { checkoutRequest(shop, newTotalsState, it) }),
        )
        resultState.value = response
        // A failed cart reload does not undo the completed checkout.
        runCatching { shop.loadCart() }
        refreshCheckout(store)
    } catch (e: ApiError) {
        // Null when the error carries no body.
        val code = e.body?.optString("code")
        if (e.status == 409 && code == "prices_changed") {
            // Keyed by store_id; a later entry with the same id replaces an earlier one.
            val newTotals = e.body?.optJSONArray("stores").objects().associate {
                it.getInt("store_id") to ShopModel.NewTotal(
                    it.getInt("store_id"),
                    it.optDouble("items_total"),
                    it.optDouble("delivery_fee"),
                    it.optDouble("discount"),
                    it.optDouble("total"),
                )
            }

            // Prices changed: show the new totals and use a new key.
            newTotalsState.value = newTotals
            keyState.value = UUID.randomUUID().toString()
            // The server gave a definite answer, so any earlier unconfirmed state is cleared.
            unclearState.value = false
            runCatching { shop.loadCart() }
        } else if (e.status == 409 && e.message.orEmpty().contains("checkout key")) {
            // The server already has this checkout key; the next attempt uses a new one.
            keyState.value = UUID.randomUUID().toString()
            errorState.value =
                Sw.t("This checkout was already sent. Check My orders before trying again.")
        } else if (e.status == 402 || e.status == 423) {
            // Short balance: show the available amount and use a new key.
            shortState.value = true
            keyState.value = UUID.randomUUID().toString()
            unclearState.value = false
            errorState.value =
                Sw.t(e.message.orEmpty()) + " " +
                    Sw.t("Available: %s", Pesa.money(store.available))
            refreshCheckout(store)
        } else if (e.status == 0 || e.status >= 500) {
            // Status 0 or a server error leaves the outcome unknown, so the key stays the same for
            // the retry.
            unclearState.value = true
            errorState.value = Sw.t("We couldn't confirm the payment. Try again: you won't be charged twice.")
        } else {
            // Other rejections: use a new key and show the server's message.
            keyState.value = UUID.randomUUID().toString()
            unclearState.value = false
            errorState.value = Sw.t(e.message.orEmpty())
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops instead of showing a payment error.
        if (e is CancellationException) throw e
        // The outcome is unknown, so the same key is kept for the retry.
        unclearState.value = true
        errorState.value =
            Sw.t("We couldn't confirm the payment. Try again: you won't be charged twice.")
    }
    // Not reached when cancellation is rethrown.
    busyState.value = false
}
