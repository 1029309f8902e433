/*
 * Captures a listing draft, its photos and the form state as a no-argument callback. Each
 * invocation hands every field unchanged to onListingSave, so it can be passed wherever a () ->
 * Unit is expected.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class ListingSaveAction(
    val scope: CoroutineScope,
    val photos: MutableState<List<ByteArray>>,
    val error: MutableState<String?>,
    val draft: ListingRules.Draft,
    val listing: MarketListing?,
    val store: Store,
    val account: BusinessAccount,
    val busy: MutableState<Boolean>,
    val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onListingSave(scope, photos, error, draft, listing, store, account, busy, close)
    }
}
