/*
 * Hosts the Ride feature. It keeps one RideModel per store in a weak map and draws a screen in one
 * of three forms. If its route stack has entries, only the top RideRoute page shows. Otherwise it
 * shows the tabbed home with Find, Trips and Drive, or a loading frame while a single trip opened
 * as a sheet is fetched. Navigation is a mutableStateListOf used as a back stack: push appends,
 * back pops, and a new search can replace the top entry. The tabs and pages read lists, errors and
 * results from the shared model and start its loads.
 */
package com.velsarel.wallet

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.util.WeakHashMap
import kotlinx.coroutines.launch

/**
 * Keys are held weakly, so a model goes once its Store is otherwise unreachable. WeakHashMap is
 * not thread-safe, so uses are synchronized.
 */
private val rideModels = WeakHashMap<Store, RideModel>()

/** The one RideModel of this session's [store], shared by the Ride tab and the ride sheets; a new session's store lets the old one go. */
@Composable
fun rememberRideModel(store: Store, openSheet: (Sheet) -> Unit): RideModel {
    val ctx = LocalContext.current.applicationContext
    // retainAll drops every other store's model before getOrPut, so at most one stays cached. The
    // model keeps the application context and the openSheet it was first created with.
    return remember(store) { synchronized(rideModels) { rideModels.keys.retainAll(setOf(store)); rideModels.getOrPut(store) { RideModel(store, ctx, openSheet) } } }
}

/**
 * Ride: the FIND, TRIPS and DRIVE tabs, with the [RideRoute] pages pushed over them. As a sheet it
 * has [close]; opened on one trip ([tripId], Sheet.RideTrip) it shows that trip and closes from it.
 */
@Composable
fun RideScreen(store: Store, openSheet: (Sheet) -> Unit, close: (() -> Unit)? = null, tripId: Int? = null) {
    val model = rememberRideModel(store, openSheet)
    // Unlike the tab, the stack is not saveable, so it is lost when the activity is recreated.
    val stack = remember { mutableStateListOf<RideRoute>() }
    var tab by rememberSaveable { mutableStateOf(RideTab.FIND) }
    val push: (RideRoute) -> Unit = { stack.add(it) }
    // In trip-sheet mode, going back from the last page closes the sheet instead of showing the
    // empty loading frame. For example, stack [Trip] with tripId 5 closes, while [Trip, Profile]
    // pops Profile.
    val back: () -> Unit = { if (stack.size <= 1 && tripId != null) close?.invoke() else stack.removeLastOrNull() }
    // The user's trips refresh once for each model.
    LaunchedEffect(model) { model.refreshMine() }
    // This runs when tripId changes and does nothing for null. A failed fetch sets model.error,
    // which the loading frame shows instead of "Loading…".
    LaunchedEffect(tripId) {
        val server = model.server
        if (tripId != null && server != null) runCatching { server.trip(tripId) }
            .onSuccess { push(RideRoute.Trip(it)) }.onFailure { model.error = it.message }
    }
    // System back is taken over only while a page is open. Otherwise the default back handling
    // applies.
    BackHandler(stack.isNotEmpty()) { back() }
    val top = stack.lastOrNull()
    if (top != null) {
        when (top) {
            RideRoute.DriverHub -> RideDriverHub(model, push, back)
            is RideRoute.DriverProfile -> RideDriverProfilePage(model, top.onSaved, back)
            RideRoute.Offer -> RideOfferPage(model, push, back)
            is RideRoute.DocUpload -> RideDocUploadPage(model, top.doc, back)
            is RideRoute.Trip -> RideTripPage(model, top.trip, push, back)
            is RideRoute.Results -> RideResults(model, top.q, push, back) { stack[stack.lastIndex] = it }
            is RideRoute.Profile -> RideProfilePage(model, top.user, back)
            is RideRoute.Rate -> RideRatePage(model, top.review, back)
        }
        // Returning here keeps the home UI from drawing under the page.
        return
    }
    if (tripId != null) {
        SheetFrame("Ride details", "Close" to { close?.invoke() }) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                model.error?.let { FormError(it) } ?: T("Loading…", color = K.secondary)
                RideLinkPrompt(model)
            }
        }
        return
    }
    SheetFrame("Ride", action = close?.let { "Close" to it }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Segmented(RideTab.entries.map { it.label }, tab.ordinal) { tab = RideTab.entries[it] }
            model.error?.let { FormError(it) }
            RideLinkPrompt(model)
            when (tab) {
                RideTab.FIND -> RideFindTab(model, push)
                RideTab.TRIPS -> RideTripsTab(model, push) { tab = RideTab.FIND }
                RideTab.DRIVE -> RideDriveTab(model, push)
            }
        }
    }
}

/** "Link my Ride account": shown while the number already has a Ride account; asks for the code. */
@Composable
private fun RideLinkPrompt(model: RideModel) {
    val scope = rememberCoroutineScope()
    val asking = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val linking = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The prompt shows while the model needs a link, and stays while a link error is on screen.
    if (!model.needsLink && error.value == null) return
    // The pill only opens the dialog. The confirm button does the linking.
    OutlinePill(if (linking.value) Sw.t("Linking…") else Sw.t("Link my Ride account"), enabled = !linking.value) { asking.value = true }
    error.value?.let { FormError(it) }
    if (asking.value) AlertDialog(
        onDismissRequest = { asking.value = false },
        title = { T("Link my Ride account", 18, FontWeight.SemiBold) },
        text = { InputBox(code.value, { code.value = it }, Sw.t("Code from Ride"), contentDesc = "Link code") },
        confirmButton = RideLinkButtonContent(scope, model, asking, code, linking, error).content,
        dismissButton = { TextButton({ asking.value = false }) { Text(Sw.t("Not now")) } },
    )
}

@Composable
private fun RideFindTab(model: RideModel, push: (RideRoute) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val city = RideShared.city
    val places = if (city) RideCity.darAreas else RideCity.all
    // Keyed on city, so switching mode clears both places, while the chosen day and note stay.
    var from by remember(city) { mutableStateOf<RideCity?>(null) }
    var to by remember(city) { mutableStateOf<RideCity?>(null) }
    var day by remember { mutableStateOf<LocalDate?>(null) }
    var note by remember { mutableStateOf<String?>(null) }
    var finding by remember { mutableStateOf(false) }
    // Featured trips and the welcome offer load once per model.
    LaunchedEffect(model) { model.loadFeatured(); model.loadWelcomeOffer() }

    // Rides near me now: From snaps to the nearest place we cover; with a To, the trips leaving
    // soon near here are listed.
    fun nearMe() {
        finding = true; note = null
        scope.launch {
            when (val r = RideLocator.locate(ctx)) {
                is RideLocator.Result.Found -> {
                    // The nearest covered place is looked up within the 25_000.0 limit passed to
                    // nearest. Null means none qualifies.
                    val near = RideCity.nearest(r.lat, r.lng, places, 25_000.0)
                    if (near == null) note = Sw.t("You're not near a place we cover yet. Choose one below.")
                    else {
                        from = near
                        note = Sw.t("Near %s", near.name)
                        // A search opens only when a To is set and differs from the found place.
                        // Otherwise From is just filled in.
                        val dest = to
                        if (dest != null && dest != near) push(RideRoute.Results(RideQuery(near, dest, null, city, r.lat to r.lng, now = true)))
                    }
                }
                RideLocator.Result.Denied -> note = Sw.t("Location is off for VelsaRel. Turn it on in Settings, or choose a place below.")
                RideLocator.Result.Failed -> note = Sw.t("Couldn't find your location. Choose a place below.")
            }
            finding = false
        }
    }
    // The permission result is not checked. nearMe runs either way, and a refusal comes back from
    // locate as Denied.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { nearMe() }

    RideModePicker(city) { RideShared.setCity(it) }
    Column(Modifier.fillMaxWidth().kitCard().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Choice(from?.name ?: Sw.t("From"), places, { it.name }, from != null) { from = it }
        Choice(to?.name ?: Sw.t("To"), places, { it.name }, to != null) { to = it }
        // The options are "Any day" followed by the next 14 days.
        Choice(day?.let(RideDay::long) ?: Sw.t("Any day"), listOf<LocalDate?>(null) + RideDay.next(14), { it?.let(RideDay::long) ?: Sw.t("Any day") }, day != null) { day = it }
        if (from != null && to != null) Pill(Sw.t("Swap from and to")) { val f = from; from = to; to = f }
    }
    // The hint shows only when both places are chosen and equal.
    if (from != null && from == to) T(if (city) "Choose two different places." else "Choose two different towns.", 13, color = K.secondary)
    PrimaryPill("Find a ride", enabled = from != null && to != null && from != to) {
        push(RideRoute.Results(RideQuery(from, to, day, city)))
    }
    OutlinePill(if (finding) Sw.t("Finding you…") else Sw.t("Use my location"), enabled = !finding) {
        // The permission dialog is launched only when location is not already granted.
        if (GeoLocator.granted(ctx)) nearMe()
        else ask.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    note?.let { T(it, 13, color = K.secondary) }
    // For example, (20, 5000) reads "20% off your first ride, up to" followed by 5000 formatted as
    // TZS. "%%" prints a single percent sign.
    model.welcomeOffer?.let { (percent, max) ->
        Banner(Sw.t("%d%% off your first ride, up to %s.", percent, Pesa.money(max.toDouble(), "TZS")), K.text, V29.chip) {}
    }
    if (model.featured.isNotEmpty()) {
        V29Section("Best rides")
        model.featured.forEach { t -> RideTripRow(t) { push(RideRoute.Trip(t)) } }
    }
}

@Composable
private fun RideResults(model: RideModel, q: RideQuery, push: (RideRoute) -> Unit, back: () -> Unit, replace: (RideRoute) -> Unit) {
    // A new query, including one swapped in by "Show any day", starts a new search. A query
    // missing either end searches nothing.
    LaunchedEffect(q) {
        val from = q.from ?: return@LaunchedEffect
        val to = q.to ?: return@LaunchedEffect
        // The leaving-soon search is used only when the query asks for now and carries a position.
        if (q.now && q.near != null) model.searchNow(q.near, from, to, q.city) else model.search(from, to, q.day, q.city)
    }
    RidePage("${q.from?.name} → ${q.to?.name}", back) {
        val list = model.results
        when {
            // Null results mean the search is still running. An empty list means no rides or an
            // error.
            list == null -> T("Searching…", color = K.secondary)
            list.isEmpty() -> {
                model.error?.let { FormError(it) } ?: T("No rides on this route yet. Try any day, or check back later.", color = K.secondary)
                // This is offered only for searches limited to one day, and it replaces the
                // current results.
                if (q.day != null) OutlinePill(Sw.t("Show any day")) { replace(RideRoute.Results(q.copy(day = null))) }
            }
            else -> {
                T(if (list.size == 1) Sw.t("1 ride available") else Sw.t("%d rides available", list.size), 14, color = K.secondary)
                val badges = RideHighlights.badges(list)
                // One clock reading is shared by every row, so all minute counts use the same now.
                val now = java.time.ZonedDateTime.now(RideDates.tz)
                list.forEach { t ->
                    val line = q.near?.takeIf { q.now }?.let { RideNow.label(RideNow.distanceM(t, it), RideNow.minutesUntil(t, now)) }
                    RideTripRow(t, badges[t.id], line) { push(RideRoute.Trip(t)) }
                }
            }
        }
    }
}

/** One trip in a list: route, price, day and times, driver and seats. */
@Composable
internal fun RideTripRow(trip: RideTrip, badge: String? = null, line: String? = null, open: () -> Unit) {
    val (dep, arr) = RideDay.times(trip)
    Column(
        Modifier.fillMaxWidth().rideCard().press(onClick = open).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        badge?.let { T(it, 12, FontWeight.SemiBold, RideStyle.accentText) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("${trip.fromTown} → ${trip.toTown}", 16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
            T(RidePrice.label(trip.seatPriceCents), 16, FontWeight.SemiBold)
        }
        // The times are joined with an arrow. When both are missing, ifEmpty turns the blank into
        // null, so only the day shows.
        T(listOfNotNull(RideDay.dayLabel(trip.tripDate), listOfNotNull(dep, arr).joinToString(" → ").ifEmpty { null }).joinToString(" · "), 13, color = K.secondary)
        // For example, 1 gives "1 seat left", 3 gives "3 seats left", and a null count shows
        // nothing.
        val seats = trip.seatsAvailable?.let { if (it == 1) Sw.t("1 seat left") else Sw.t("%d seats left", it) }
        T(listOfNotNull(trip.user?.name?.let(RideDay::shortName), seats, line).joinToString(" · "), 13, color = K.secondary)
    }
}

@Composable
private fun RideTripsTab(model: RideModel, push: (RideRoute) -> Unit, find: () -> Unit) {
    // Trips and pending reviews refresh each time the tab enters composition.
    LaunchedEffect(model) { model.refreshMine(); model.loadPendingReviews() }
    model.released.forEach {
        T(Sw.t("You didn't pay in time for %s → %s, so your seat went back on sale. You weren't charged.", it.fromTown, it.toTown), 13, color = K.secondary)
    }
    model.pendingReviews.forEach { r ->
        Pill(Sw.t("Rate %s · %s → %s", r.to?.name ?: "", r.tripFrom ?: "", r.tripTo ?: "")) { push(RideRoute.Rate(r)) }
    }
    // "Loading…" shows only while nothing is listed and a load is running. Otherwise the empty
    // text and a way to Find show.
    if (model.mine.isEmpty()) {
        if (model.loadingMine) T("Loading…", color = K.secondary)
        else {
            T("No rides yet. Seats you request show up here.", color = K.secondary)
            OutlinePill(Sw.t("Find a ride"), onClick = find)
        }
    }
    model.mine.forEach { t ->
        val status = when (model.booking(t)) {
            RideBooking.OWN_TRIP -> Sw.t("Driver")
            RideBooking.PENDING -> Sw.t("Seat requested")
            // A confirmed seat whose fare is marked "held" shows that state instead of "Your
            // seat".
            RideBooking.CONFIRMED -> if (model.fares[t.id] == "held") Sw.t("Fare held") else Sw.t("Your seat")
            else -> null
        }
        RideTripRow(t, line = status) { push(RideRoute.Trip(t)) }
    }
}

@Composable
private fun RideDriveTab(model: RideModel, push: (RideRoute) -> Unit) {
    T("Driving anyway? Fill your empty seats and share the cost.", color = K.secondary)
    PrimaryPill("Offer a ride") { push(RideRoute.Offer) }
    OutlinePill(Sw.t("Driver profile & documents")) { push(RideRoute.DriverHub) }
    // Only trips the user drives are listed here.
    val driven = model.mine.filter { model.booking(it) == RideBooking.OWN_TRIP }
    if (driven.isNotEmpty()) {
        V29Section("Your trips")
        driven.forEach { t ->
            val asks = model.requestCount(t.id)
            // For example, 0 requests show no line, 1 shows "1 seat requested · 2 available" with
            // 2 free seats, and 3 shows "3 seats requested".
            val line = if (asks == 0) null else if (asks == 1) Sw.t("1 seat requested · %d available", t.seatsAvailable ?: 0) else Sw.t("%d seats requested", asks)
            RideTripRow(t, line = line) { push(RideRoute.Trip(t)) }
        }
    }
    V29Section("How driving works")
    listOf(
        "Post your trip" to "Add your route, time, seats and price.",
        "Accept riders" to "Riders request a seat. You choose who comes.",
        "Fares are locked in" to "Each rider pays before the trip. The money is held for you.",
        "Drive and get paid" to "Fares land in your VelsaRel wallet after the trip.",
    ).forEach { (title, body) ->
        Column { T(title, 15, FontWeight.SemiBold); T(body, 13, color = K.secondary) }
    }
}
