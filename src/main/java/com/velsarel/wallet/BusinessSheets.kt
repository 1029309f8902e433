/*
 * Compose screens for the business side of the market: the home store card, the dashboard's
 * bookings and listings cards, and sheets for refunds, editing a listing, its photos and opening
 * hours. Data comes through store.api. Each successful change bumps store.businessVersion, and
 * both HomeStoreCard's produceState and BusinessMarketCards' LaunchedEffect are keyed on it, so
 * they refetch. Cards open sheets through a callback with Sheet values that carry the account and
 * the booking or listing. Each sheet keeps its own busy and error state and hands those
 * MutableStates to helpers such as ListingEditSheetBody, pickPhotos and removePhotoAndRefresh,
 * which write to them.
 */
package com.velsarel.wallet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The home tab's My store card, shown where the customer has a business account. */
@Composable
fun HomeStoreCard(store: Store, open: (Sheet) -> Unit) {
    // This reruns whenever businessVersion changes. A failed call gives null, just like the
    // initial value, so the card stays hidden until a business account loads.
    val b by produceState<BusinessAccount?>(null, store.businessVersion) { value = runCatching { store.api.business() }.getOrNull() }
    b?.let { MyStoreCard(store, it, open) }
}

/**
 * The dashboard's Discover cards: "Bookings" (accept or decline a request, write a consultation's outcome, answer
 * and refund a problem report) and "Your listings" (what the business offers, with add, edit, photos, pause and resume).
 */
@Composable
fun BusinessMarketCards(store: Store, account: BusinessAccount, openSheet: (Sheet) -> Unit) {
    // Null means not loaded yet, which differs from an empty list: only a loaded empty list shows
    // the empty-state text below.
    var listings by remember { mutableStateOf<List<MarketListing>?>(null) }
    var bookings by remember { mutableStateOf<List<MarketBooking>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var bookingError by remember { mutableStateOf<String?>(null) }
    // This is set only by a successful action, and becomes true for "accept" and false for any
    // other action.
    var accepted by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // This restarts on a new account id or on each businessVersion bump. If listings load but
    // bookings fail, the new listings stay, bookings keep their old value and the error is shown.
    LaunchedEffect(account.id, store.businessVersion) {
        try {
            listings = store.api.myListings(account)
            bookings = ListingRules.openBookings(store.api.bookings(account.id))
            error = null
        } catch (e: Exception) {
            // Cancellation from a key change is rethrown so a restarted effect ends quietly rather
            // than showing as an error.
            if (e is CancellationException) throw e
            error = e.message
        }
    }
    // A business action on a booking; on success both cards reload.
    suspend fun act(bk: MarketBooking, action: String, body: JSONObject = JSONObject()): Boolean {
        // An earlier booking error is cleared before each attempt.
        bookingError = null
        // On success the version bump restarts the load above. The returned success flag lets
        // DisputeThread's callback know whether its action went through.
        return runCatching { store.api.bookingAction(bk.publicId, action, body, account.id) }
            .onSuccess { accepted = action == "accept"; store.businessVersion++ }.onFailure { bookingError = it.message }.isSuccess
    }
    Column(Modifier.fillMaxWidth().kitCard().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        T("Bookings", 15, FontWeight.SemiBold)
        if (accepted) T("Accepted. The customer's money is held and comes to your balance when they mark it done, or automatically 3 days after.", 13, color = K.inkFaint)
        bookingError?.let { T(it, 13, color = K.negative) }
        // `== true` keeps this off while bookings are still null, so nothing shows before the
        // first load.
        if (bookings?.isEmpty() == true) T("No open bookings. Customers book what you list below from Discover.", 13, color = K.inkFaint)
        bookings?.forEach { bk ->
            Hairline()
            T(bk.title, 14, FontWeight.Medium, maxLines = 2)
            // Missing parts are dropped before joining with " · ". For example, a booking with no
            // customer name or time shows only its amount and status.
            T(listOfNotNull(bk.customerName, bk.whenLine, bk.money(bk.amount), bk.statusText).joinToString(" \u00b7 "), 12, color = K.inkFaint)
            bk.note?.let { T(it, 13) }
            // Decline and Accept appear only while the booking is still a request.
            if (bk.status == "requested") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinePill("Decline", Modifier.weight(1f)) { scope.launch { act(bk, "decline") } }
                PrimaryPill("Accept", modifier = Modifier.weight(1f)) { scope.launch { act(bk, "accept") } }
            }
            // The outcome button shows only for an accepted telehealth booking that has no consult
            // recorded yet.
            if (bk.kind == "telehealth" && bk.status == "accepted" && bk.consult == null) {
                OutlinePill("Write the outcome") { openSheet(Sheet.Consult(account, bk)) }
            }
            // DisputeThread gets a callback that opens the refund sheet and one that runs act with
            // whatever action and body it passes.
            bk.dispute?.let { d -> DisputeThread(bk, d, true, { openSheet(Sheet.BookingRefund(account, bk)) }) { a, p -> act(bk, a, p) } }
        }
    }
    Column(Modifier.fillMaxWidth().kitCard().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            T("Your listings", 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // Passing null as the listing opens the edit sheet for a new listing.
            T("Add", 14, FontWeight.SemiBold, modifier = Modifier.press(role = Role.Button) { openSheet(Sheet.ListingEdit(account, null)) }.padding(8.dp))
        }
        error?.let { T(it, 13, color = K.negative) }
        if (listings?.isEmpty() == true) {
            T("List a service, a room, a tool or car to rent, or produce. Customers find it in Discover and pay from their wallet.", 13, color = K.inkFaint)
        }
        listings?.forEach { l ->
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Hairline()
                T(l.title, 14, FontWeight.Medium, maxLines = 2)
                T(ListingRules.line(l, l::money), 12, color = K.inkFaint)
                // Any other review status adds no line.
                when (l.reviewStatus) {
                    "pending" -> T("Waiting for a licence check. Customers can't see this yet.", 12, color = Palette.orange)
                    "rejected" -> T(Sw.t("Licence not accepted: %s", l.reviewReason.orEmpty()), 12, color = K.negative)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinePill("Edit", Modifier.weight(1f)) { openSheet(Sheet.ListingEdit(account, l)) }
                    OutlinePill("Photos", Modifier.weight(1f)) { openSheet(Sheet.ListingPhotos(account, l)) }
                    OutlinePill(if (l.active) "Pause" else "Resume", Modifier.weight(1f)) {
                        scope.launch {
                            // A failure lands in the listings card's error, which the next
                            // successful load clears.
                            runCatching { toggleListingActive(store, account, l) }
                                .onSuccess { store.businessVersion++ }.onFailure { error = it.message }
                        }
                    }
                }
            }
        }
    }
}

/** Sheet.BookingRefund: part or all of what the customer paid for a booking, back to their wallet. */
@Composable
fun BookingRefundSheet(store: Store, account: BusinessAccount, bk: MarketBooking, close: () -> Unit) {
    // Raw text as typed; the field keeps at most 12 characters.
    var amount by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Unparsable text becomes 0.0. The value is recomputed on every recomposition from the current
    // text.
    val value = ListingRules.refundAmount(amount) ?: 0.0
    // Dismissing only hides the dialog. Confirming hides it, marks busy and sends the refund.
    if (confirming) AuthorizeDialog(Sw.t("Refund %s to the customer?", bk.money(value)), { confirming = false }) {
        confirming = false; busy = true; error = null
        scope.launch {
            // On success the version bump reloads the dashboard and the sheet closes. busy is
            // reset afterwards whether the call worked or not.
            runCatching { store.api.bookingAction(bk.publicId, "refund", JSONObject().put("amount", value), account.id) }
                .onSuccess { store.businessVersion++; close() }.onFailure { error = it.message }
            busy = false
        }
    }
    SheetFrame("Refund", "Close" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Headline(bk.title, 22, maxLines = 2)
            T(Sw.t("Up to %s. It goes back to the customer's VelsaRel wallet.", bk.money(bk.refundable)), 13, color = K.inkFaint)
            InputBox(amount, { amount = it.take(12) }, Sw.t("Amount to refund"), KeyboardType.Decimal)
            error?.let { T(it, 13, color = K.negative) }
            // The button only opens the confirmation. It is enabled while not busy and refundValid
            // accepts the amount against what is still refundable.
            PrimaryPill(if (busy) "Refunding\u2026" else "Refund", !busy && ListingRules.refundValid(amount, bk.refundable)) { confirming = true }
        }
    }
}

/** Sheet.ListingEdit: the state [ListingEditSheetBody] edits, the draft it makes, and the photo picker. */
@Composable
fun ListingEditSheet(store: Store, account: BusinessAccount, editing: MarketListing?, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val e = editing
    // This is remembered without keys, so it is set once. It takes the first section matching the
    // listing's category whose kind is null or equal to the listing's kind. A new listing, or one
    // with no match, gets the first section.
    val section = remember {
        mutableStateOf(Market.sections.firstOrNull { e != null && it.category == e.category && (it.kind == null || it.kind == e.kind) }?.id ?: Market.sections.first().id)
    }
    // The listing's kind is kept only if it appears among serviceKinds' first values; otherwise
    // the first service kind is used.
    val serviceKind = remember { mutableStateOf(e?.kind?.takeIf { k -> Market.serviceKinds.any { it.first == k } } ?: Market.serviceKinds.first().first) }
    val title = remember { mutableStateOf(e?.title.orEmpty()) }
    val description = remember { mutableStateOf(e?.description.orEmpty()) }
    val town = remember { mutableStateOf(e?.town.orEmpty()) }
    val licenseNumber = remember { mutableStateOf(e?.licenseNumber.orEmpty()) }
    val licenseBody = remember { mutableStateOf(e?.licenseBody.orEmpty()) }
    val phone = remember { mutableStateOf(e?.phone.orEmpty()) }
    val address = remember { mutableStateOf(e?.address.orEmpty()) }
    val allDay = remember { mutableStateOf(ListingRules.isAllDay(e?.hours)) }
    // Only whole units are shown: a price of 250.75 becomes "250", and a zero or missing price
    // leaves the field empty.
    val price = remember { mutableStateOf(e?.price?.takeIf { it > 0 }?.toLong()?.toString().orEmpty()) }
    val hours = remember { mutableStateOf(e?.hours ?: ListingHours.standard) }
    // These are new JPEG bytes picked in this sheet, not the listing's existing photo refs.
    val photos = remember { mutableStateOf<List<ByteArray>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(ListingRules.MAX_PHOTOS)) { uris ->
        val read = uris.mapNotNull { u -> runCatching { ctx.contentResolver.openInputStream(u)?.use { listingJpeg(it.readBytes()) } }.getOrNull() }
        // When some picks fail, the error is shown but the readable ones are still added.
        if (read.size < uris.size) error.value = Sw.t("Couldn't read that photo. Try another one.")
        // New photos are appended and the list is cut to the limit. For example, with a limit of
        // 4, holding 3 and picking 2 keeps only the first new one.
        photos.value = (photos.value + read).take(ListingRules.MAX_PHOTOS)
    }
    // An unknown section id falls back to the first section.
    val picked = Market.sections.firstOrNull { it.id == section.value } ?: Market.sections.first()
    // A service other than telehealth takes the kind chosen in the service-kind menu. Every other
    // section uses its own kind.
    val kind = if (picked.category == "service" && picked.kind != "telehealth") serviceKind.value else picked.kind
    // The draft is rebuilt on every recomposition from the current field states.
    val draft = ListingRules.Draft(
        picked.category, kind, title.value, description.value, town.value, price.value, hours.value,
        licenseNumber.value, licenseBody.value, phone.value, address.value, allDay.value,
    )
    SheetFrame("", "Close" to close, background = K.surface) {
        // The body gets both the derived values and the MutableStates, so its edits write back
        // into this sheet's state.
        ListingEditSheetBody(
            editing, Market.sections, picked, draft, pick, scope, store, account, close,
            section, serviceKind, title, description, town, licenseNumber, licenseBody, phone, address,
            allDay, price, hours, photos, error, busy,
        )
    }
}

/** Sheet.ListingPhotos: a listing's photos, each removable, and more added up to four. */
@Composable
fun ListingPhotosSheet(store: Store, account: BusinessAccount, listing: MarketListing, close: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is seeded once from the listing's photo refs and then changed only by the upload and
    // removal helpers.
    val photos = remember { mutableStateOf(listing.photos) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Backing out of the picker gives an empty list, which starts nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(ListingRules.MAX_PHOTOS)) { uris ->
        if (uris.isNotEmpty()) {
            busy.value = true; error.value = null
            scope.launch { pickPhotos(uris, ctx, photos, error, store, account, listing, busy) }
        }
    }
    SheetFrame("Listing photos", "Close" to close) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Headline(listing.title, 22, maxLines = 2)
            T("Clear, bright photos get more bookings. Up to 4.", 13, color = K.inkFaint)
            photos.value.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    RemoteImage(marketPhoto(p), Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)))
                    Box(Modifier.weight(1f))
                    OutlinePill("Remove photo") {
                        // Taps are ignored while an upload or removal is already running.
                        if (!busy.value) {
                            busy.value = true; error.value = null
                            scope.launch { removePhotoAndRefresh(store, account, listing, p, error, photos, busy) }
                        }
                    }
                }
            }
            // The add button disappears once the limit is reached and is disabled while busy.
            if (photos.value.size < ListingRules.MAX_PHOTOS) {
                PrimaryPill(if (busy.value) "Uploading\u2026" else "Add photos", !busy.value) {
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
            }
            error.value?.let { T(it, 13, color = K.negative) }
        }
    }
}

/** The opening hours of a timed listing: each day open or closed with its times, and the booking rules. */
@Composable
fun HoursEditor(h: ListingHours, category: String, onChange: (ListingHours) -> Unit) {
    // These are the 49 half-hour steps from 0 to 1440 minutes, each as a (minutes string, label)
    // pair. For example, 90 becomes ("90", clock(90)), and the last step is labelled "24:00"
    // directly.
    val times = (0..1440 step 30).map { it.toString() to if (it == 1440) "24:00" else ListingRules.clock(it) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        T("Opening hours", 15, FontWeight.SemiBold)
        T(if (category == "rental") "Customers pick up and return inside these hours." else "Customers pick a start time inside these hours.", 13, color = K.inkFaint)
        ListingRules.dayOrder.forEach { d ->
            val range = h.week.getOrNull(d)?.firstOrNull()
            // Toggling builds new hours through setOpen and hands them up. This editor keeps no
            // state of its own.
            Toggle(Sw.t(ListingRules.dayNames[d]), range != null) { onChange(ListingRules.setOpen(h, d, it)) }
            if (range != null) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Menu values are minute strings, so the pick is parsed back to an Int before
                // setTime.
                Box(Modifier.weight(1f)) { MenuPick("Open", range[0].toString(), times) { onChange(ListingRules.setTime(h, d, false, it.toInt())) } }
                Box(Modifier.weight(1f)) { MenuPick("To", range[1].toString(), times) { onChange(ListingRules.setTime(h, d, true, it.toInt())) } }
            }
        }
        // This only warns; invalid hours are still passed up through onChange.
        if (!ListingHours.valid(h)) T("Closing must be after opening.", 13, color = K.negative)
        // Visit length is asked only for services.
        if (category == "service") {
            MenuPick("Each visit lasts", h.slot.toString(), ListingRules.slots.map { it.toString() to span(it) }) { onChange(h.copy(slot = it.toInt())) }
        }
        MenuPick("Break between bookings", h.gap.toString(), ListingRules.gaps.map { it.toString() to if (it == 0) Sw.t("None") else span(it) }) { onChange(h.copy(gap = it.toInt())) }
        MenuPick("Notice needed", h.notice.toString(), ListingRules.notices.map {
            // A value of 1440 is labelled "1 day" where span would give "24 h".
            it.toString() to when (it) { 0 -> Sw.t("None"); 1440 -> Sw.t("1 day"); else -> span(it) }
        }) { onChange(h.copy(notice = it.toInt())) }
        MenuPick("Bookable up to", h.ahead.toString(), ListingRules.aheads.map { it.toString() to Sw.t("%s days ahead", it.toString()) }) { onChange(h.copy(ahead = it.toInt())) }
    }
}

// 30 -> "30 min", 120 -> "2 h", 90 -> "1 h 30 min".
private fun span(m: Int): String = when {
    // Callers label 0 as "None" themselves, so span never renders "0 min" in these menus.
    m < 60 -> Sw.t("%s min", "$m")
    m % 60 == 0 -> Sw.t("%s h", "${m / 60}")
    else -> Sw.t("%s h %s min", "${m / 60}", "${m % 60}")
}
