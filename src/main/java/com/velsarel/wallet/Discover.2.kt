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

// The Discover sheet: browse what local businesses offer by category, search, and open a listing to book it.

private suspend fun market(
    api: Api,
    category: String?,
    kind: String?,
    searchText: String,
    openFilter: String? = null,
): List<MarketListing> {
    // Example: the Break down tile (wheels, repair) sends only category=wheels, while the Studios
    // tile (hotel, studio) sends category=hotel and kind=studio.
    val params = mutableListOf<Pair<String, String>>()
    if (!category.isNullOrBlank()) params += "category" to category
    // The kind is only sent when no category is picked, or for studios.
    if (!kind.isNullOrBlank() && (kind == "studio" || category == null)) params += "kind" to kind
    if (searchText.isNotBlank()) params += "q" to searchText
    // The open parameter is sent only with the pharmacy category.
    if (category == "pharmacy") openFilter?.let { params += "open" to it }
    // Any non-null open filter also adds fresh=1, whatever the category. "All" passes null, so it
    // adds neither open nor fresh.
    if (openFilter != null) params += "fresh" to "1"
    return api.get("market/listings${query(params)}").jsonPayload().jsonArray().objs().map(::toListing)
}

@Composable
internal fun DiscoverSheet(store: Store, open: (Sheet) -> Unit, close: () -> Unit) {
    var category by remember { mutableStateOf<String?>(null) }
    var kind by remember { mutableStateOf<String?>(null) }
    var text by remember { mutableStateOf("") }
    // Pharmacy open-filter: null = all, "now" = open right now, "24h" = 24 hours. Shown only in pharmacy context.
    var openFilter by remember { mutableStateOf<String?>(null) }
    var listings by remember { mutableStateOf(emptyList<MarketListing>()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped to run the search again.
    var reload by remember { mutableIntStateOf(0) }

    // The typed text is not a key, so typing never refetches. Only a change of category, kind,
    // open filter or a bump of reload does, and the text is read as it stands when the effect
    // starts.
    LaunchedEffect(category, kind, openFilter, reload) {
        // The spinner shows only when nothing has loaded yet. On later reloads the old listings
        // stay on screen until the new ones arrive.
        loading = listings.isEmpty()
        error = null
        // The open filter is passed only while the pharmacy tile is picked. A choice made there
        // stays in state but is not sent for other categories, and comes back if pharmacy is
        // picked again.
        runCatching { market(store.api, category, kind, text, if (category == "pharmacy") openFilter else null) }
            .onSuccess { listings = it }
            .onFailure { error = it.message }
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
                // Category and kind are set together, so picking a tile starts the reload once
                // with both new values.
                CategoryTiles(category, kind) { c, k -> category = c; kind = k }
            }

            // Pharmacy open-filter chips.
            if (category == "pharmacy") {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The null key stands for "All" and clears the open filter.
                    for ((key, label) in listOf<Pair<String?, String>>(null to "All", "now" to "Open now", "24h" to "24 hours")) {
                        ShopChip(Sw.t(label), openFilter == key) { openFilter = key }
                    }
                }
            }

            // The search text is only sent when the user presses Search.
            if (text.isNotBlank()) {
                // Pressing Search bumps reload, which reruns the query with the current text.
                Box(
                    Modifier.heightIn(min = 44.dp).press(Sw.t("Search")) { reload += 1 },
                    contentAlignment = Alignment.CenterStart,
                ) {
                    T("Search", size = 14, weight = FontWeight.SemiBold)
                }
            }

            when {
                loading -> Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) {
                    CircularProgressIndicator(color = k.ink)
                }
                error != null -> Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    T(error!!, size = 14, color = k.negative)
                    // Retrying reruns the same query with the current text and filters.
                    OutlinePill("Try again") { reload += 1 }
                }
                listings.isEmpty() -> T(
                    if (category == "pharmacy") "No pharmacies listed here yet."
                    else "Nothing here yet. Own a business? List what you offer in the Business tab.",
                    size = 14, color = k.inkFaint, modifier = Modifier.padding(vertical = 20.dp),
                )
            }
            // Pharmacy cards tap to toggle open/collapsed client-side; every other listing opens its booking sheet.
            for (listing in listings) {
                // The row type follows each listing's own category, not the selected tile, so a
                // pharmacy can show under "All" or in search results.
                if (listing.category == "pharmacy") PharmacyRow(listing) else ListingRow(listing) { open(Sheet.BookListing(listing)) }
            }
        }
    }
}

@Composable
private fun CategoryTiles(selected: String?, selectedKind: String?, onPick: (String?, String?) -> Unit) {
    // Each tile picks a category and, for booking kinds, a kind.
    val tiles = listOf(
        null to null to "All",
        "wheels" to null to "Cars",
        "essential-services" to null to "Essentials",
        "home" to null to "Home",
        "food" to null to "Food",
        "pharmacy" to null to "Pharmacy",
        "smiles" to null to "Smiles",
        "wheels" to "repair" to "Break down",
        "delivery" to "delivery" to "Deliver",
        "fsd" to "FSD upgrade" to "FSD upgrade",
        "hotel" to "studio" to "Studios",
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The 11 tiles make rows of 3, 3, 3 and 2. Each tile has weight 1, so the two in the last
        // row widen to fill it.
        for (row in tiles.chunked(3)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for ((ckKind, label) in row) {
                    val (cat, tileKind) = ckKind
                    // A tile is lit only when both category and kind match. Cars and Break down
                    // share "wheels" and differ only by kind.
                    val on = selected == cat && selectedKind == tileKind
                    Box(
                        modifier = Modifier.weight(1f).heightIn(min = 64.dp)
                            .background(if (on) k.ink else V29.field, RoundedCornerShape(20.dp))
                            .clickable { onPick(cat, tileKind) }
                            .padding(horizontal = 12.dp, vertical = 14.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        T(Sw.t(label), color = if (on) V29.field else k.ink)
                    }
                }
            }
        }
    }
}

@Composable
private fun ListingRow(listing: MarketListing, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(V29.field, RoundedCornerShape(22.dp))
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon is chosen by category. Any category not listed here gets the last glyph.
        val mark = when(listing.category) {
            "housing", "resort", "home", "hotel" -> "\uE9BA"
            "pharmacy" -> "\uE3F7"
            "food" -> "\uE532"
            "repair", "automotive", "wheels" -> "\uE429"
            "delivery" -> "\uE546"
            "accommodation" -> "\uE588"
            "telehealth" -> "\uE556"
            "retail" -> "\uE8CC"
            else -> "\uE8CE"
        }
        Mark(mark)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            T(listing.title)
            // With zero reviews the rating part is left out and only the area shows.
            val stars = if (listing.reviews == 0) null else " ${listing.rating}"
            val trailing = listing.area + (stars?.let { " •$it ($it)" } ?: "")
            T("${listing.activity} $trailing", size = 14, color = k.inkFaint)
            T(listing.price, size = 14, color = k.secondary)
        }
        Mark("\uE5C8", k.inkFaint, 22.dp)
    }
}

// Pharmacy card: name, area and open-state badge. Tapping toggles the delivery note; it does not open a booking.
@Composable
private fun PharmacyRow(listing: MarketListing) {
    var delivExpanded by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(V29.field, RoundedCornerShape(20.dp))
            .clickable { delivExpanded = !delivExpanded }.padding(17.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A pharmacy counts as closed when its listing name contains "closed".
        val closed = listing.name.lowercase().contains("closed")
        val hours = if (closed) "Closed" else "Open now"
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            T(listing.title)
            Chip(hours, bg = if (closed) k.negative else V29.lime, fg = if (closed) V29.field else V29.onLime, s = 12)
        }
        T(listing.area, size = 14, color = k.inkFaint)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Mark(if (delivExpanded) "\uE5CE" else "\uE5CC", k.inkFaint)
            T(if (delivExpanded) "Delivery ▾" else "Delivery ▸", size = 14, color = k.secondary)
        }
        if (delivExpanded) {
            // This note is fixed text. It is the same for every pharmacy and does not come from
            // the listing.
            T("We deliver within 5 km of the pharmacy. You pay on arrival.", size = 14, color = k.inkFaint)
        }
    }
}

@Composable
internal fun BookingSheet(listing: MarketListing, store: Store, close: () -> Unit) {
}
