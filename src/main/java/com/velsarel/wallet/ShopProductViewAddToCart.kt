/*
 * Adds the chosen variant in the selected quantity to the shop cart and sets added on success; on
 * failure it stores the message, or a translated fallback when the message is null, and bumps
 * reload.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ShopProductViewAddToCart(private val shop: ShopState, private val variant: ShopModel.Variant?, private val qty: MutableIntState, private val added: MutableState<Boolean>, private val error: MutableState<String?>, private val reload: MutableIntState, private val busy: MutableState<Boolean>) {
    suspend operator fun invoke() {
        // A null variant throws here and is caught like any other failure.
        runCatching { shop.add(variant!!.id, qty.intValue) }
            .onSuccess { added.value = true }
            .onFailure {
                error.value = it.message ?: Sw.t("Couldn't add that right now")
                reload.intValue += 1
            }
        busy.value = false
    }
}
