package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Sets one cart line's quantity, records any error and clears the busy marker. */
internal suspend fun setCartQty(
    shop: ShopState,
    line: ShopModel.CartLine,
    qty: Int,
    errorState: MutableState<String?>,
    busyState: MutableState<Int?>,
) {
    runCatching { shop.setQty(line.variantId, qty) }
        .onSuccess { errorState.value = null }
        .onFailure { errorState.value = it.message }
    // Cleared after either outcome, so the line never stays marked busy.
    busyState.value = null
}
