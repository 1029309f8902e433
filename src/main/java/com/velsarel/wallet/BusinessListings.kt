package com.velsarel.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import org.json.JSONObject

// A business's own Discover listings (the business side of api/v1/market), in the style of the
// shop's api/v1/shop/me paths; every call acts for the business through its header.

private fun listingsPath(id: String? = null) = "api/v1/market/me/listings" + (id?.let { "/" + Uri.encode(it) } ?: "")

/** The business's listings, paused ones and those waiting for a licence check included. */
suspend fun Api.myListings(b: BusinessAccount): List<MarketListing> =
    call("GET", listingsPath(), headers = shopBiz(b)).optJSONArray("listings").objects().map(MarketListing::parse)

/** Creates a listing from [ListingRules.body]; returns it with its id. */
suspend fun Api.createListing(b: BusinessAccount, body: JSONObject): MarketListing =
    MarketListing.parse(call("POST", listingsPath(), body = body, headers = shopBiz(b)).getJSONObject("listing"))

suspend fun Api.updateListing(b: BusinessAccount, id: String, body: JSONObject): MarketListing =
    MarketListing.parse(call("PATCH", listingsPath(id), body = body, headers = shopBiz(b)).getJSONObject("listing"))

/** Pauses (false) or resumes (true) a listing in Discover. */
suspend fun Api.setListingActive(b: BusinessAccount, id: String, active: Boolean): MarketListing =
    updateListing(b, id, JSONObject().put("active", active))

/** The listing's photos, as refs [marketPhoto] turns into addresses. */
suspend fun Api.listingPhotos(b: BusinessAccount, id: String): List<String> =
    call("GET", listingsPath(id) + "/photos", headers = shopBiz(b)).optJSONArray("photos").strings()

/** Adds one JPEG photo (at most [ListingRules.MAX_PHOTOS] a listing). */
suspend fun Api.addListingPhoto(b: BusinessAccount, id: String, jpeg: ByteArray) {
    call("POST", listingsPath(id) + "/photos", body = JSONObject().put("jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP)), headers = shopBiz(b))
}

/** Removes a photo by its ref (its last path segment names it). */
suspend fun Api.removeListingPhoto(b: BusinessAccount, id: String, photo: String) {
    call("DELETE", listingsPath(id) + "/photos/" + Uri.encode(photo.substringAfterLast('/')), headers = shopBiz(b))
}

/** Reloads the photos shown for [listing]; the dashboard's listing lines follow. */
internal suspend fun refreshPhotos(store: Store, account: BusinessAccount, listing: MarketListing, photos: MutableState<List<String>>) {
    runCatching { store.api.listingPhotos(account, listing.id) }.onSuccess { photos.value = it }
    store.businessVersion++
}

/** A picked photo as a JPEG of at most 1600 px a side, or null when it isn't an image. */
internal fun listingJpeg(bytes: ByteArray): ByteArray? {
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val scale = minOf(1f, 1600f / maxOf(bitmap.width, bitmap.height))
    val out = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
    return ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
}

/** Publish / Save changes in the listing sheet: marks it busy and saves (see [saveListing]). */
internal fun onListingSave(
    scope: kotlinx.coroutines.CoroutineScope, photos: MutableState<List<ByteArray>>, error: MutableState<String?>,
    draft: ListingRules.Draft, listing: MarketListing?, store: Store, account: BusinessAccount,
    busy: MutableState<Boolean>, close: () -> Unit,
) {
    busy.value = true
    error.value = null
    scope.launch { saveListing(draft, listing, store, account, photos, close, error, busy) }
}
