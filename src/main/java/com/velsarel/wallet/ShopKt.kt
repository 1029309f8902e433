/*
 * Suspend helpers for shop screens: one appends routes parsed from a start string, then tries to
 * load the cart; the other fills Compose state with a store and its products.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun shopSheetStart(shop: ShopState, start: String) {
  shop.path.addAll(ShopRoute.from(start))
  // A failed cart load is ignored here.
  runCatching {
    shop.loadCart()
  }
}

internal suspend fun shopStoreViewLoad(shop: ShopState, handle: String, store: MutableState<ShopModel.Store?>, products: MutableState<List<ShopModel.Product>>, error: MutableState<String?>) {
  runCatching {
    store.value = shopStore(shop.api, handle)
    // Runs only if the store fetch succeeded; any failure skips this, leaving products as they
    // were, and puts the exception message in error.
    products.value = shopProducts(shop.api, handle)
  }.onFailure { error.value = it.message }
}
