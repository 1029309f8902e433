package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holds twelve values captured once, so every invoke passes the same states, scope, store and shop
 * to payAuthorizedCheckout in this fixed order.
 */
internal class ShopCheckoutPayAction(
    private val authorizing: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Any?>,
    private val error: MutableState<Any?>,
    private val short: MutableState<Any?>,
    private val store: Store,
    private val cart: List<Any?>,
    private val key: MutableState<Any?>,
    private val shop: ShopState,
    private val newTotals: MutableState<Any?>,
    private val result: MutableState<Any?>,
    private val unclear: MutableState<Any?>
) : () -> Any? {
    override fun invoke(): Any? = payAuthorizedCheckout(authorizing, scope, busy, error, short, store, cart, key, shop, newTotals, result, unclear)
}
