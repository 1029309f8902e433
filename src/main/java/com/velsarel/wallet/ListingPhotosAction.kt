/*
 * Bundles the listing photo form's state into a no-argument callback. Each invocation passes every
 * field, unchanged and in constructor order, to onListingPhotosAction.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ListingPhotosAction(
    val scope: CoroutineScope,
    val photos: MutableState<List<ByteArray>>,
    val error: MutableState<String?>,
    val store: Store,
    val account: BusinessAccount,
    val listing: MarketListing?,
    val caption: String,
    val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onListingPhotosAction(scope, photos, error, store, account, listing, caption, busy)
    }
}
