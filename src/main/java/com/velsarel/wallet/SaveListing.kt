package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Creates or updates a listing (uploading the collected photos for a new one), then bumps the
 *  business data version and closes; on failure the error message is shown. */
internal suspend fun saveListing(
    draft: ListingRules.Draft, editing: MarketListing?,
    store: Store, account: BusinessAccount, photos: MutableState<List<ByteArray>>, close: () -> Unit,
    error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    runCatching {
        val body = ListingRules.body(draft, editing)
        // Photos are sent only for a new listing; when editing, photos is ignored.
        if (editing != null) {
            store.api.updateListing(account, editing.id, body)
        } else {
            val created = store.api.createListing(account, body)
            // Upload any collected photos; a photo failure shouldn't undo the listing.
            photos.value.forEach { p -> runCatching { store.api.addListingPhoto(account, created.id, p) } }
        }
    }.onSuccess {
        store.businessVersion++ // bump so the catalog is refetched
        close()
    }.onFailure {
        error.value = it.message
    }
    // Runs after success or failure, so busy is always cleared, even when a photo upload failed.
    busy.value = false
}
