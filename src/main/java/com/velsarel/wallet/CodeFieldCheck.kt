/*
 * Runs the shop's code check for the cart store and publishes the outcome into two Compose states.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun codeFieldCheck(
    shop: ShopState,
    store: ShopModel.CartStore,
    error: MutableState<String?>,
    checking: MutableState<Boolean>
) {
    runCatching {
        shop.checkCode(
            store,
        )
    }.onSuccess { error.value = null }.onFailure { error.value = it.message }
    // Reset after either outcome, because runCatching has already caught any failure.
    checking.value = false
}
