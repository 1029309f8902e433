package com.velsarel.wallet

/** Retry probe for the shop: lists stores with `limit=1`. */
suspend fun Store.checkShopService(): Boolean =
    api.answers("api/v1/shop/stores", query = mapOf("limit" to "1"))
