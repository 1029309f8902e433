package com.velsarel.wallet

import androidx.compose.runtime.Composable

@Composable
/** Renders the orders created by the checkout and a button to My orders. */
internal fun CheckoutOrders(result: Pair<String, List<ShopModel.Order>>, shop: ShopState) {
    // Each order opens its own detail screen.
    result.second.forEach { o -> OrderRow(o) { shop.path.add(ShopRoute.Order(o.id)) } }
    // Clears the back stack first, so My orders becomes the only route.
    PrimaryPill("My orders", onClick = {
        shop.path.clear(); shop.path.add(ShopRoute.Orders)
    })
}
