package com.velsarel.wallet

/** Refreshes the store's data for the checkout view. */
internal suspend fun refreshCheckout(
    store: Store,
) {
    // Called after a completed checkout and after a short balance.
    store.refresh()
}
