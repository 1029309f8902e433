/*
 * Fetches the user's shop QR once and puts either it or an error message into shared state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

class PaidSheetShopQrLoader(
    private val store: Store,
    private val shopQr: MutableState<ShopCode?>,
    private val shopQrError: MutableState<String?>,
) {
    suspend fun load() {
        // Skips the request when a code is already loaded.
        if (shopQr.value != null) return
        try {
            shopQr.value = store.api.myShopCode()
        } catch (err: ApiError) {
            // A 404 gets a hint about opening a business account, and other API errors show their
            // own message; non-API exceptions reach the caller.
            shopQrError.value = if (err.status == 404) {
                Sw.t("Open a business account in the Business tab to get your shop QR.")
            } else {
                err.message
            }
        }
    }
}
