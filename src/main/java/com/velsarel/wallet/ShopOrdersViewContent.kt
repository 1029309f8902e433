/*
 * Renders the orders list: any error, a loader while orders is null, and one row per order whose
 * click pushes that order's route onto the shop path.
 */
package com.velsarel.wallet

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ShopOrdersViewContent(
    private val error: MutableState<String?>,
    private val orders: MutableState<List<ShopModel.Order>?>,
    private val shop: ShopState,
) {
    @Composable
    operator fun invoke() {
        error.value?.let { ShopError(it) }
        when {
            orders.value == null -> Loading()
            // A failed load sets an empty list together with an error, so this empty note is
            // skipped in that case and only the error shows.
            orders.value!!.isEmpty() && error.value == null ->
                T("No orders yet.", 15, color = K.secondary, modifier = Modifier.padding(top = 20.dp))
        }
        orders.value?.forEach { o -> OrderRow(o) { shop.path.add(ShopRoute.Order(o.id)) } }
    }
}
