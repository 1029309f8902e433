/*
 * Flips a listing's active flag by sending the inverse of its current value.
 */
package com.velsarel.wallet

internal suspend fun toggleListingActive(store: Store, b: BusinessAccount, l: MarketListing) {
    store.api.setListingActive(b, l.id, !l.active)
}
