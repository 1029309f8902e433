package com.velsarel.wallet

import androidx.compose.runtime.MutableState

internal suspend fun shopSheetStart(shop: ShopState, start: String) {
  shop.path.addAll(ShopRoute.from(start))
  // A failed cart load is ignored here.
  runCatching {
    shop.loadCart()
  }
}

internal suspend fun shopStoreViewLoad(shop: ShopState, handle: String, sDelegate: MutableState<ShopModel.Store?>, productsDelegate: MutableState<List<ShopModel.Product>>, errorDelegate: MutableState<String?>) {
  runCatching {
    sDelegate.value = shopStore(shop.api, handle)
    // Runs only after the store loads; a failure here leaves the new store beside the old
    // products.
    productsDelegate.value = shopProducts(shop.api, handle)
  }.onFailure { errorDelegate.value = it.message }
}
