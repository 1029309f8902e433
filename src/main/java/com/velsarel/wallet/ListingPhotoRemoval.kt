/*
 * Deletes one photo from a listing, then reloads the photo list and clears the busy flag.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

/** Remove a photo from the listing, then refresh. */
internal suspend fun removePhotoAndRefresh(store: Store,
    account: BusinessAccount,
    listing: MarketListing,
    photoId: String,
    error: MutableState<String?>,
    photos: MutableState<List<String>>,
    busy: MutableState<Boolean>) {
    // A failure only sets the error message; the refresh and flag reset still run.
    try { store.api.removeListingPhoto(account, listing.id, photoId) }
    catch (e: Throwable) { error.value = e.message }
    refreshPhotos(store, account, listing, photos)
    busy.value = false
}
