/*
 * Shows a sheet that fetches marketplace listings from store.api.market and lets the user narrow
 * them by category tile, kind, search text and, for pharmacies, an open-hours filter. All filter
 * and result state lives in remembered variables. A LaunchedEffect keyed on category, kind,
 * openFilter and a reload counter fetches again whenever one of those keys changes. The search
 * text is read when a fetch starts but is not a key, so typing alone never fetches. Each result
 * renders as a pharmacy card or as a row that opens the booking sheet through the open callback.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException

// The Discover sheet: browse what local businesses offer by category, search, and open a listing to book it.

@Composable
internal fun DiscoverSheet(store: Store, open: (Sheet) -> Unit, close: () -> Unit) {
    var category by remember { mutableStateOf<String?>(null) }
    var kind by remember { mutableStateOf<String?>(null) }
    // Not a LaunchedEffect key, so a new value only reaches the API on the next fetch, for example
    // after the Search press bumps reload.
    var text by remember { mutableStateOf("") }
    // Pharmacy open-filter: null = all, "now" = open right now, "24h" = 24 hours. Shown only in pharmacy context.
    var openFilter by remember { mutableStateOf<String?>(null) }
    // Starts empty, so the first fetch shows the spinner rather than an empty-state message.
    var listings by remember { mutableStateOf(emptyList<MarketListing>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped to run the search again.
    var reload by remember { mutableIntStateOf(0) }

    LaunchedEffect(category, kind, openFilter, reload) {
        // The spinner appears only while no listings are held. A refresh after results have loaded
        // keeps the old rows on screen until the new ones arrive.
        loading = listings.isEmpty()
        error = null
        // The open filter is sent only in the pharmacy category. After leaving pharmacy, a
        // leftover "now" or "24h" value is replaced with null and does not narrow other searches.
        runCatching { store.api.market(category, kind, text, if (category == "pharmacy") openFilter else null) }
            .onSuccess { listings = it }
            .onFailure { if (it is CancellationException) throw it; error = it.message }
        // Not reached on cancellation, because the rethrow ends the block first. The fetch that
        // replaces it then manages the flag.
        loading = false
    }

    SheetFrame("Discover", "Close" to close, "My bookings" to { open(Sheet.MyBookings) }) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(Modifier.v29Card().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                V29Title("A little help. A lot of possibilities.", size = 28)
                T(
                    "Pay local businesses from your wallet. Your money is held until the job or stay is done.",
                    size = 14, color = V29.muted,
                )
                // The search hint narrows to a plain "Search" for pharmacy and telehealth.
                InputBox(
                    text, { text = it },
                    Sw.t(if (category == "pharmacy" || kind == "telehealth") "Search" else "Search: plumber, room in Paje, Rav4…"),
                    radius = 26.dp, modifier = Modifier, background = V29.field,
                )
                // Both category and kind are effect keys, so picking a tile starts a new fetch.
                CategoryTiles(category, kind) { c, k -> category = c; kind = k }
            }

            // Pharmacy open-filter chips.
            if (category == "pharmacy") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The null key stands for "All". A chip is shown selected when its key equals
                    // openFilter, and tapping one sets openFilter, which refetches.
                    for ((key, label) in listOf<Pair<String?, String>>(null to "All", "now" to "Open now", "24h" to "24 hours")) {
                        ShopChip(Sw.t(label), openFilter == key) { openFilter = key }
                    }
                }
            }

            // The search text is only sent when the user presses Search.
            if (text.isNotBlank()) {
                // Bumping reload is the only way to rerun the fetch with new text while the other
                // keys stay the same.
                Box(
                    Modifier.heightIn(min = 44.dp).press(Sw.t("Search")) { reload += 1 },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    T("Search", size = 14, weight = FontWeight.SemiBold)
                }
            }

            when {
                // The branches are checked in order: spinner, then error, then empty message. At
                // most one of them shows.
                loading -> Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) {
                    CircularProgressIndicator(color = k.ink)
                }
                error != null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T(error!!, size = 14, color = k.negative)
                    // Bumps reload to repeat the fetch with the current filters and text.
                    OutlinePill("Try again") { reload += 1 }
                }
                listings.isEmpty() -> T(
                    if (category == "pharmacy") "No pharmacies listed here yet."
                    else "Nothing here yet. Own a business? List what you offer in the Business tab.",
                    size = 14, color = k.inkFaint, modifier = Modifier.padding(vertical = 20.dp),
                )
            }
            // Pharmacy cards show their hours, call and directions; every other listing opens its booking sheet.
            for (listing in listings) {
                // The listing's own category chooses the card type, so pharmacy results get
                // PharmacyRow even when no category filter is set.
                if (listing.category == "pharmacy") PharmacyRow(listing) else ListingRow(listing) { open(Sheet.BookListing(listing)) }
            }
        }
    }
}

@Composable
internal fun BookingSheet(listing: MarketListing, store: Store, close: () -> Unit) {
}
