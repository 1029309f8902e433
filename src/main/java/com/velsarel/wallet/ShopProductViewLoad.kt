/*
 * Loads one product by id into state and clears any earlier error, then records in picked, under
 * each triple's first element, the value id of every attribute with exactly one choice. On failure
 * only the error is set, so an earlier product stays shown.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

class ShopProductViewLoad(private val shop: ShopState, private val id: Int, private val product: MutableState<ShopModel.Product?>, private val error: MutableState<String?>, private val picked: SnapshotStateMap<Int, Int>) {
    suspend operator fun invoke() {
        runCatching { shopProduct(shop.api, id) }
            .onSuccess { p ->
                product.value = p
                error.value = null
                // Pre-select attributes that have a single choice.
                ShopModel.attributes(p.variants).filter { it.third.size == 1 }
                    .forEach { picked[it.first] = it.third[0].valueId }
            }
            .onFailure { error.value = it.message }
    }
}
