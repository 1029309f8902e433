/*
 * Directory calls and screens: city list, nearest city, weather and paged places from
 * api/v1/directory, parsed by Directory. The warming helper retries a call for as long as its
 * failures are the edge's warming answers. DirectorySheet loads the cities once, picks a default
 * city, and builds a DirKey from city, category and query. Each new key restarts the first-page
 * load, and a DirList tracks key, items, next cursor and error through start, accept and fail.
 * "Load more" feeds later pages into the same DirList, and PlaceSheet turns a place's phone,
 * website and location into system intents.
 */
package com.velsarel.wallet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── The directory's calls. Weather answers null when it can't be had, so the card falls back. ──

suspend fun directoryCities(api: Api): List<DirCity> = Directory.parseCities(api.call("GET", "api/v1/directory/cities"))

/**
 * Any failure, whether network or parsing, becomes null.
 */
suspend fun weather(api: Api, city: String): Weather? =
    runCatching { Directory.parseWeather(api.call("GET", "api/v1/directory/weather", mapOf("city" to city))) }.getOrNull()

/** Sent rounded to two decimals (about a kilometre), as the place names are cached. */
suspend fun weatherAt(api: Api, lat: Double, lon: Double): Weather? = runCatching {
    Directory.parseWeather(api.call("GET", "api/v1/directory/weather", mapOf("lat" to Directory.coord(lat), "lon" to Directory.coord(lon))))
}.getOrNull()

/**
 * Unlike the weather calls, failures here propagate, so the caller wraps this in runCatching.
 */
suspend fun directoryNearest(api: Api, lat: Double, lon: Double): String? =
    Directory.parseNearest(api.call("GET", "api/v1/directory/nearest", mapOf("lat" to Directory.coord(lat), "lon" to Directory.coord(lon))))

suspend fun directoryPlaces(api: Api, k: DirKey, cursor: String?): PlacePage {
    // An empty query becomes null, and null entries are then filtered out. For example, a first
    // page with no category and no search sends only the city. After the filter every value is
    // non-null, so the map becomes Map<String, String>.
    val q = mapOf("city" to k.city, "category" to k.category, "q" to k.q.ifEmpty { null }, "cursor" to cursor)
    return Directory.parsePage(api.call("GET", "api/v1/directory/places", q.filterValues { it != null }.mapValues { it.value!! }))
}

/** Runs [block] again while the edge answers 503 warming, after the wait it asks for. */
private suspend fun <T> warming(block: suspend () -> T): T {
    // warmingWaitMs gives a wait for a warming failure and null for anything else, which rethrows
    // the original exception. Retries go on with no count limit, and the delay ends when the
    // calling coroutine is cancelled.
    while (true) {
        try { return block() } catch (e: Exception) { delay(Directory.warmingWaitMs(e) ?: throw e) }
    }
}

/** The Explore tab's way into the directory. */
@Composable
fun DirectoryEntryCard(onClick: () -> Unit) {
    // The press label gives the whole row one accessible name.
    Row(
        Modifier.fillMaxWidth().v29Card().press(Sw.t("Places near you"), onClick = onClick).padding(20.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Ic.location, null, Modifier.size(26.dp), tint = V29.ink)
        Column(Modifier.weight(1f)) {
            T("Places near you", 17, FontWeight.SemiBold)
            T("Pharmacies, hospitals, schools and more", 14, color = V29.muted)
        }
        Icon(Ic.chevronRight, null, tint = V29.muted)
    }
}

/** The city menu's entries; a pick is remembered for the next visit. */
@Composable
internal fun CityMenuItem(cities: List<DirCity>, context: Context, city: MutableState<DirCity?>, menu: MutableState<Boolean>) {
    // The menu closes before the city changes. The city id is saved so that defaultCity can offer
    // it on the next visit.
    cities.forEach { c ->
        DropdownMenuItem(text = { Text(c.name, style = V29.text(15)) }, onClick = {
            menu.value = false
            city.value = c
            Directory.saveCity(context, c.id)
        })
    }
}

/**
 * A chip that inverts its colours when selected and announces itself as a tab, at least 44 dp
 * tall.
 */
@Composable
internal fun CategoryChip(label: String, icon: ImageVector, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.heightIn(min = 44.dp).clip(CircleShape).background(if (selected) V29.ink else V29.field)
            .press(label, Role.Tab, onClick = onClick).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = if (selected) V29.card else V29.ink
        Icon(icon, null, Modifier.size(16.dp), tint = color)
        Text(label, style = V29.text(14, FontWeight.Medium, color))
    }
}

/** The search field's placeholder, shown while [text] is empty. */
internal fun searchFieldDecoration(text: MutableState<String>): @Composable (@Composable () -> Unit) -> Unit = { inner ->
    Box(contentAlignment = Alignment.CenterStart) {
        // The placeholder is drawn first and the field on top of it, so typing hides the
        // placeholder without moving the field.
        if (text.value.isEmpty()) Text(Sw.t("Search places"), style = V29.text(16, color = V29.muted))
        inner()
    }
}

/** Sheet.Directory: the city, search and categories, the local weather, and the places, a page at a time. */
@Composable
fun DirectorySheet(store: Store, open: (Sheet) -> Unit, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val cities = remember { mutableStateOf<List<DirCity>>(emptyList()) }
    val menu = remember { mutableStateOf(false) }
    val city = remember { mutableStateOf<DirCity?>(null) }
    // Only query goes into the DirKey, so changes to text alone do not reload places; both states
    // are handed to directorySheetContent.
    val text = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    val cat = remember { mutableStateOf<String?>(null) }
    // Starts with no key, so items are null and the sheet shows loading.
    var list by remember { mutableStateOf(DirList(null)) }

    // This runs once per sheet. A failed city load gives an empty list. Only a GeoLocator.Fix
    // result triggers a nearest-city lookup, and that lookup's failure gives null.
    LaunchedEffect(Unit) {
        val all = runCatching { warming { directoryCities(store.api) } }.getOrDefault(emptyList())
        val nearest = (GeoLocator.locate(ctx) as? GeoLocator.Fix)?.let { runCatching { directoryNearest(store.api, it.lat, it.lon) }.getOrNull() }
        cities.value = all
        city.value = Directory.defaultCity(all, nearest, Directory.savedCity(ctx))
    }
    // The key stays null until a city is set, so no places load before that.
    val key = city.value?.let { DirKey(it.id, cat.value, query.value) }
    // A change of city, category or query cancels the running load and starts page one. start(k)
    // comes first, so the list shows the new key's state while the load runs.
    LaunchedEffect(key) {
        val k = key ?: return@LaunchedEffect
        list = list.start(k)
        runCatching { warming { directoryPlaces(store.api, k, null) } }
            .onSuccess { list = list.accept(k, null, it) }
            .onFailure { list = list.fail(k, it.message ?: Sw.t("Couldn't load places")) }
    }

    SheetFrame("Directory", trailing = "Done" to close, scroll = false) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { directorySheetContent(cities, menu, city, ctx, text, query, cat) }
            item { WeatherCard(store, Modifier.fillMaxWidth(), city.value?.id) }
            // Local copies let the null checks below smart-cast.
            val items = list.items
            val error = list.error
            // An error wins over everything. After that, null items mean still loading and an
            // empty list means no results.
            when {
                error != null -> item { Column { T("Couldn't load places", 16, FontWeight.SemiBold); T(error, 14, color = K.negative) } }
                items == null -> item { T("Loading…", 15, color = K.secondary) }
                items.isEmpty() -> item {
                    Column { T("No places found here yet", 16, FontWeight.SemiBold); T("Try another category or city.", 14, color = K.secondary) }
                }
                else -> {
                    // Rows are keyed by place id so the list keeps rows stable as pages are
                    // appended.
                    items(items, key = { it.id }) { p -> PlaceRow(p) { open(Sheet.Place(p)) } }
                    val k = list.key
                    val next = list.next
                    // Load more shows only with a key and a next cursor. Its request is not tied
                    // to the key effect, so accept gets both the key and the cursor. A failed page
                    // leaves the list unchanged.
                    if (k != null && next != null) item {
                        OutlinePill("Load more") {
                            scope.launch { runCatching { warming { directoryPlaces(store.api, k, next) } }.onSuccess { list = list.accept(k, next, it) } }
                        }
                    }
                }
            }
            // The attribution text, when present, comes last.
            list.attribution?.let { item { T(it, 12, color = K.secondary) } }
        }
    }
}

@Composable
private fun PlaceRow(p: Place, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().kitCard().press(p.name, onClick = onClick).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Places whose category Directory doesn't know fall back to the location icon.
        Icon(Directory.category(p.category)?.icon?.invoke() ?: Ic.location, null, Modifier.size(22.dp), tint = K.text)
        Column(Modifier.weight(1f)) {
            T(p.name, 16, FontWeight.SemiBold)
            // The translated category name and the address are joined with " · ", and either may
            // be missing.
            T(listOfNotNull(Directory.category(p.category)?.one?.let(Sw::t), p.address).joinToString(" · "), 13, color = K.secondary, maxLines = 2)
            if (p.payable) T("Pays with VelsaRel", 13, FontWeight.Medium)
        }
    }
}

/** Sheet.Place: one place, with a call, its website, directions and, where it takes VelsaRel, paying it by its code. */
@Composable
fun PlaceSheet(p: Place, open: (Sheet) -> Unit, close: () -> Unit) {
    val ctx = LocalContext.current
    // runCatching keeps a missing app for the intent from crashing the sheet; the new-task flag
    // lets the activity start from this context.
    fun view(action: String, uri: String) = runCatching { ctx.startActivity(Intent(action, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    SheetFrame(Directory.category(p.category)?.one ?: "Place", trailing = "Done" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Headline(p.name, 28)
            T(p.address ?: "Not listed", 15, color = K.secondary)
            p.openingHours?.let { T(it, 14, color = K.secondary) }
            val code = p.merchantCode
            // Pay appears only for a payable place that has a merchant code, and it opens the
            // scanner prefilled with that code.
            if (p.payable && code != null) {
                T("Pays with VelsaRel", 14, FontWeight.SemiBold)
                PrimaryPill("Pay") { open(Sheet.Scan(prefill = code)) }
                T("You'll see the shop's name and confirm with your PIN before anything is paid.", 13, color = K.secondary)
            }
            p.phone?.let { OutlinePill("Call") { view(Intent.ACTION_DIAL, "tel:$it") } }
            // No button shows when webUrl gives null for the place's website.
            Directory.webUrl(p.website)?.let { OutlinePill("Website") { view(Intent.ACTION_VIEW, it) } }
            Directory.geoUri(p)?.let { OutlinePill("Directions") { view(Intent.ACTION_VIEW, it) } }
        }
    }
}
