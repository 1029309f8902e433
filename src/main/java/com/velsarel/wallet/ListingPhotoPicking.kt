/*
 * Uploads photos picked on the device to a listing, one at a time, then reloads the listing's
 * photo list and clears the busy flag.
 */
package com.velsarel.wallet

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.IOException

internal suspend fun pickPhotos(uris: List<Uri>,
    ctx: Context,
    photos: MutableState<List<String>>,
    error: MutableState<String?>,
    store: Store,
    account: BusinessAccount,
    listing: MarketListing,
    busy: MutableState<Boolean>) {
    // A listing holds at most four photos
    for (uri in uris.take(4 - photos.value.size)) {
        // A missing stream, an IOException or a SecurityException all yield null, so unreadable
        // photos are skipped instead of aborting the loop.
        val bytes = try { ctx.contentResolver.openInputStream(uri)?.use { listingJpeg(it.readBytes()) } }
            catch (e: IOException) { null } catch (e: SecurityException) { null }
        if (bytes == null) {
            error.value = Sw.t("Couldn't read that photo. Try another one.")
            continue
        }
        // The first failed upload shows its message and stops the remaining uploads.
        try { store.api.addListingPhoto(account, listing.id, bytes) }
        catch (e: Throwable) { error.value = e.message; break }
    }
    // Runs after every exit from the loop.
    refreshPhotos(store, account, listing, photos)
    busy.value = false
}
