package com.velsarel.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import org.json.JSONArray
import org.json.JSONObject
import android.net.Uri

// Market listings, filtered by category, kind, open and search text.
suspend fun Api.market(category: String?, kind: String?, text: String, open: String?): List<MarketListing> {
    val params = mutableMapOf<String, String>()
    category?.let { params["category"] = it }; kind?.let { params["kind"] = it }; open?.let { params["open"] = it }
    // Blank search text sends no q, so whitespace alone never filters.
    if (text.isNotBlank()) params["q"] = text
    val j = call("GET", "api/v1/market", params)
    return j.optJSONArray("listings").objects().map(MarketListing::parse)
}

// My bookings, or a business's bookings when asBusiness is set.
suspend fun Api.bookings(asBusiness: String? = null): List<MarketBooking> {
    // The business header is sent only when acting for a business. Otherwise the request is for
    // the user's own bookings.
    val headers = if (asBusiness == null) emptyMap() else mapOf("x-velsarel-business" to asBusiness)
    val j = call("GET", "api/v1/bookings", headers = headers)
    return j.optJSONArray("bookings").objects().map(MarketBooking::parse)
}

// Book a listing with an optional time slot / date range / quantity.
suspend fun Api.book(l: MarketListing, start: String?, end: String?, qty: Int?, note: String?): MarketBooking {
    // A listing with no business id sends an empty string. org.json drops a key put with null, so
    // a null note is left out.
    val r = JSONObject().put("business_id", l.businessId ?: "").put("listing_id", l.id).put("note", note)
    start?.let { r.put("start", it) }; end?.let { r.put("end", it) }; qty?.let { r.put("qty", it) }
    val j = call("POST", "api/v1/bookings", body = r)
    return MarketBooking.parse(j.getJSONObject("booking"))
}

// Posts an action on a booking, optionally on behalf of a business.
suspend fun Api.bookingAction(id: String, action: String, body: JSONObject = JSONObject(), asBusiness: String? = null): MarketBooking {
    val headers = if (asBusiness == null) emptyMap() else mapOf("x-velsarel-business" to asBusiness)
    // The id is encoded so a slash or space in it stays within one path segment. The action is
    // inserted as given.
    val j = call("POST", "api/v1/bookings/${Uri.encode(id)}/$action", body = body, headers = headers)
    return MarketBooking.parse(j.getJSONObject("booking"))
}

// Available start times for a listing on a given day.
suspend fun Api.availability(l: MarketListing, date: String, start: String?): List<String> {
    val params = mutableMapOf("business_id" to (l.businessId ?: ""), "listing_id" to l.id, "date" to date)
    start?.let { params["start"] = it }
    return call("GET", "api/v1/market/availability", params).optJSONArray("times").strings()
}

// The stock drawable named cat_<key>, or a theme-tinted block when there is none.
@Composable
fun CatImage(key: String, modifier: Modifier) {
    val ctx = LocalContext.current
    // Resource lookup by name is slow, so the id is kept for each key across recompositions.
    val res = remember(key) {
        ctx.resources.getIdentifier("cat_$key", "drawable", ctx.packageName)
    }
    // getIdentifier returns 0 when no drawable has that name, and painterResource cannot load id
    // 0.
    if (res != 0) Image(painter = painterResource(res), contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
    else Box(modifier = modifier.background(K.background))
}

// A listing thumbnail: its real photo, or the stock category image.
@Composable
fun ListingThumb(l: MarketListing, size: Int) {
    // Only the first photo is shown.
    if (l.photos.isNotEmpty()) {
        RemoteImage(marketPhoto(l.photos.first()),
            Modifier.size(size.dp).clip(RoundedCornerShape(14.dp)))
    } else {
        CatImage(Market.tile(l.category, l.kind),
            Modifier.size(size.dp).clip(RoundedCornerShape(14.dp)).background(K.background))
    }
}
