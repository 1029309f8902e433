/*
 * Adds one unit of the variant to the shop; state becomes "added" on success or an empty string if
 * adding throws.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun productTileAdd(
    shop: ShopState,
    one: ShopModel.Variant,
    state: MutableState<String>
) {
    state.value =
        runCatching {
            shop.add(one.id, 1)
            "added"
        }.getOrDefault("")
}
