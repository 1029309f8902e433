/*
 * Runs a sheet for finding and paying for bus and ferry tickets, with one `step` state choosing
 * which screen shows: search, departures, seat choice, passenger details, a booked result or the
 * user's ticket list. Routes load once when the sheet enters composition. Search, seat loading,
 * ticket listing and booking each launch on the remembered coroutine scope, set `busy` while they
 * run and put a failure's message into `error`. Paying sets `authorizing`, which shows a
 * confirmation dialog, and approval books with the current `key`. While a shown booking is
 * pending, an effect polls its status and swaps in newer copies.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.DirectionsBoat
import androidx.compose.material.icons.filled.DirectionsBus
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * `close` is called by the Close action only when no request is running, and directly by Done. All
 * state below is remembered, so it survives recomposition but starts fresh each time the sheet
 * enters composition.
 */
@Composable
fun LiveTicketsSheet(store: Store, close: () -> Unit) {
    // Null means the route load has not finished. An empty list means it failed or returned no
    // routes, and the Search step shows a different body for each case.
    var routes by remember { mutableStateOf<List<TravelRoute>?>(null) }
    // Every screen change goes through this one value, and the `when` below renders only the
    // branch that matches it.
    var step by remember { mutableStateOf<TicketStep>(TicketStep.Search) }
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    // Starts at today in the `TicketTime.eat` zone, the same zone used for the day-stepping limits
    // in the Search step.
    var date by remember { mutableStateOf(LocalDate.now(TicketTime.eat)) }
    // Name and phone start from `store`, but edits stay local to this sheet and are only sent with
    // a booking.
    var name by remember { mutableStateOf(store.name) }
    var phone by remember { mutableStateOf(store.phone) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set to true before each launched request and reset after both success and failure. It
    // disables pills, picking and Close while it is true.
    var busy by remember { mutableStateOf(false) }
    // A random UUID sent with every `bookTicket` call. It is replaced when a departure is chosen
    // and after a successful booking, but not after a failed request.
    var key by remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Holds the departure and optional seat number waiting for approval. A non-null value shows
    // the authorize dialog.
    var authorizing by remember { mutableStateOf<Pair<Departure, String?>?>(null) }
    val scope = rememberCoroutineScope()

    // The route catalogue is read from the backend, not hardcoded.
    val origins = (routes ?: emptyList()).map { it.from }.distinct().sorted()
    // Recomputed on every composition from the current `from`, so it follows the From picker
    // without any extra state.
    val destinations = (routes ?: emptyList()).filter { it.from == from }.map { it.to }.sorted()
    // A `Unit` key runs this once per entry into composition and never reloads routes afterwards.
    LaunchedEffect(Unit) {
        runCatching { store.api.ticketRoutes() }
            .onSuccess {
                routes = it
                val orgins = it.map { r -> r.from }.distinct().sorted()
                // Prefers "Dar es Salaam" when it is an origin, otherwise the first origin
                // alphabetically. For example, origins ["Arusha", "Mwanza"] give "Arusha". No
                // routes give an empty string, which keeps Find trips disabled.
                from = if ("Dar es Salaam" in orgins) "Dar es Salaam" else orgins.firstOrNull().orEmpty()
                // Picks the alphabetically first destination of the chosen origin, or an empty
                // string if it has none.
                to = it.filter { r -> r.from == from }.map { r -> r.to }.sorted().firstOrNull().orEmpty()
            }
            .onFailure { error = it.message; routes = emptyList() }
    }

    // Poll a pending booking every 4 seconds until its status changes.
    val booked = (step as? TicketStep.Booked)?.t
    // Keys on reference and status, so opening a different ticket, or a status change written to
    // `step`, cancels this run and starts a new one.
    LaunchedEffect(booked?.reference, booked?.status) {
        // `cur` tracks the latest copy seen, so each comparison below is against the last fetched
        // ticket and not the one the effect started with.
        var cur = booked ?: return@LaunchedEffect
        // Confirmed and failed tickets, and any other non-pending status, need no polling. This is
        // also where a relaunch after a status change stops.
        if (cur.status != "pending") return@LaunchedEffect
        while (true) {
            delay(4000)
            // The wait comes first, so the first check happens 4 seconds after the ticket is
            // shown. A failed status request counts as no news and the loop simply waits again.
            val fresh = runCatching { store.api.ticketStatus(cur.reference) }.getOrNull() ?: continue
            // Refreshes the store as soon as the booking settles either way, before the screen is
            // updated.
            if (fresh.status != "pending") store.refresh()
            // Any difference replaces the shown ticket; a changed status also ends this loop and
            // relaunches the effect through its keys, while other changes keep polling.
            if (fresh != cur) {
                step = TicketStep.Booked(fresh)
                // A status change leaves `step` holding the new ticket. Its keys then relaunch the
                // effect, which exits at the pending check.
                if (fresh.status != cur.status) return@LaunchedEffect
                cur = fresh
            }
        }
    }

    // Each departure choice starts with a new booking key. A sold-out departure only sets `error`,
    // and `step` stays on the current screen.
    fun choose(d: Departure) {
        key = UUID.randomUUID().toString()
        if (d.seatsLeft <= 0) error = "Sold out."
        else if (d.seatSelection) {
            // Seat-selection departures fetch the seat map first and move to Seats only if that
            // call succeeds. Others go straight to Passenger with no seat.
            busy = true
            scope.launch {
                runCatching { store.api.ticketSeats(d.id) }
                    .onSuccess { step = TicketStep.Seats(d, it) }
                    .onFailure { e -> error = e.message }
                // Runs after either outcome because `runCatching` keeps a failure from skipping
                // this line.
                busy = false
            }
        } else step = TicketStep.Passenger(d, null)
    }

    // Searches with the current From, To and date. `LocalDate.toString` sends the date in ISO
    // year-month-day form.
    fun search() {
        // Clears any earlier error first, so a stale message doesn't stay next to new results.
        error = null; busy = true
        scope.launch {
            runCatching { store.api.searchTickets(from, to, date.toString()) }
                .onSuccess { step = TicketStep.Departures(it) }
                .onFailure { e -> error = e.message }
            busy = false
        }
    }

    // Loads the user's tickets into the Mine step, with the same busy and error handling as
    // search.
    fun loadMine() {
        error = null; busy = true
        scope.launch {
            runCatching { store.api.myTickets() }
                .onSuccess { step = TicketStep.Mine(it) }
                .onFailure { e -> error = e.message }
            busy = false
        }
    }

    // Shown above the sheet content whenever `authorizing` is set. Dismissing clears it without
    // booking or changing `key`.
    authorizing?.let { (departure, seat) ->
        AuthorizeDialog(
            title = Sw.t("Pay %s from wallet", Pesa.money(departure.price, departure.currency)),
            onDismiss = { authorizing = null },
            onAuthorize = {
                authorizing = null
                busy = true
                scope.launch {
                    // Sends the name and phone as they are at approval time. The seat is null for
                    // departures without seat selection.
                    runCatching { store.api.bookTicket(departure.id, seat, name, phone, key) }
                        .onSuccess { r ->
                            if (r.status != "pending") runCatching { store.refresh() }
                            // Shows the result as Booked even when it is still pending, which lets
                            // the polling effect take over. A fresh key means the next purchase is
                            // a separate request.
                            step = TicketStep.Booked(r); key = UUID.randomUUID().toString()
                        }
                        // The request never completed: keep the same key so a retry can't pay twice.
                        .onFailure { error = it.message }
                    // Reset in both outcomes. A failure leaves the user on the Passenger step with
                    // `error` shown.
                    busy = false
                }
            },
        )
    }

    // Close is ignored while `busy`, so the sheet can't be closed in the middle of a request from
    // this action.
    SheetFrame(
        title = "Bus & ferry tickets",
        trailing = "Close" to { if (!busy) close() },
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Binding `step` to `cur` gives each branch a smart-cast, immutable snapshot of the
            // current step's data.
            when (val cur = step) {
                TicketStep.Search -> {
                    when {
                        // Null routes means the load is still in flight.
                        routes == null -> T("Loading…", 15, color = K.secondary)
                        // An empty catalogue, whether from a failure or no routes, shows a
                        // placeholder body instead of the form.
                        routes!!.isEmpty() -> SoonBody("Bus & ferry tickets", "Book seats on buses and ferries.")
                        else -> {
                            // Changing the origin keeps `to` if the new origin still serves it.
                            // Otherwise `to` moves to its first destination alphabetically, or to
                            // empty when there is none.
                            Picker("From", from, origins) {
                                from = it
                                val fs = routes!!.filter { r -> r.from == it }.map { r -> r.to }
                                if (to !in fs) to = fs.sorted().firstOrNull().orEmpty()
                            }
                            Picker("To", to, destinations) { to = it }
                            Row(
                                Modifier.fillMaxWidth().heightIn(min = 52.dp)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(K.surface)
                                    .padding(horizontal = 14.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                T("Travel date", 16, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                                val today = LocalDate.now(TicketTime.eat)
                                // Together these limits keep `date` between today and 60 days
                                // ahead. At today the minus step is disabled; at today plus 59 the
                                // plus step still reaches plus 60, then turns off.
                                DayStep("−", date.isAfter(today)) { date = date.minusDays(1) }
                                // Uses the sw-TZ locale when `Sw.on` is true and the device
                                // default otherwise. The padding spaces separate the date from the
                                // step buttons.
                                T("  " + date.format(DateTimeFormatter.ofPattern("EEE d MMM", if (Sw.on) Locale("sw", "TZ") else Locale.getDefault())) + "  ", 15, weight = FontWeight.SemiBold)
                                DayStep("+", date.isBefore(today.plusDays(60))) { date = date.plusDays(1) }
                            }
                            error?.let {
                                T(
                                    it, 14, color = K.negative, weight = FontWeight.SemiBold,
                                )
                            }
                            val searching = busy
                            PrimaryPill(
                                if (searching) "Searching…" else "Find trips",
                                enabled = from.isNotEmpty() && to.isNotEmpty() && !searching,
                                onClick = { search() },
                            )
                            // Ignored while busy, so a ticket list load can't overlap a search.
                            OutlinePill("My tickets") { if (!busy) loadMine() }
                        }
                    }
                }
                is TicketStep.Departures -> {
                    T(
                        "${Sw.t(from)} → ${Sw.t(to)}",
                        18, weight = FontWeight.Bold,
                    )
                    // An empty result still shows the heading and the back link.
                    if (cur.list.isEmpty()) {
                        T("No trips on this day. Try another date.", 15, color = K.secondary)
                    }
                    cur.list.forEach { d: Departure ->
                        val canPick = d.seatsLeft > 0 && !busy
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 64.dp)
                                .alpha(if (d.seatsLeft == 0) 0.5f else 1f)
                                .clip(RoundedCornerShape(14.dp))
                                .background(K.surface)
                                .press("${TicketTime.time(d.departAt)} ${d.operator}", enabled = canPick, scale = 0.98f) { choose(d) }
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            InkIcon(
                                if (d.mode == "ferry") Icons.Filled.DirectionsBoat
                                else Icons.Filled.DirectionsBus
                            )
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                T(
                                    "${TicketTime.time(d.departAt)} → ${TicketTime.time(d.arriveAt)}",
                                    17, weight = FontWeight.Bold,
                                )
                                T(
                                    "${d.operator} · ${Sw.t(d.klass)}",
                                    14, color = K.secondary, weight = FontWeight.SemiBold,
                                )
                                T(
                                    if (d.seatsLeft == 0) Sw.t("Sold out")
                                    else Sw.t("%s seats left", d.seatsLeft.toString()),
                                    13,
                                    color = if (d.seatsLeft == 0) K.negative else K.secondary,
                                )
                            }
                            T(Pesa.money(d.price, d.currency), 16, weight = FontWeight.Bold)
                        }
                    }
                    error?.let {
                        T(it, 14, color = K.negative, weight = FontWeight.SemiBold)
                    }
                    // Clears the error and goes back to the form. The departures list is dropped,
                    // so seeing it again means searching again.
                    BackLink({ error = null; step = TicketStep.Search })
                }
                is TicketStep.Seats -> {
                    Summary(cur.d, seat = null)
                    T("Choose your seat", 16, weight = FontWeight.SemiBold)
                    // Lays out seats four per row. For example, 10 seats give rows of 4, 4 and 2.
                    cur.seats.chunked(4).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            row.forEach { s: Seat ->
                                Box(
                                    Modifier.weight(1f).heightIn(min = 44.dp)
                                        .clip(RoundedCornerShape(10.dp))
                                        .background(if (s.taken) K.background else K.surface)
                                        .border(1.dp, K.secondary.copy(alpha = if (s.taken) 0.2f else 0f), RoundedCornerShape(10.dp))
                                        .press(
                                            if (s.taken) Sw.t("Seat %s, taken", s.number)
                                            else Sw.t("Seat %s", s.number),
                                            enabled = !s.taken,
                                        ) { step = TicketStep.Passenger(cur.d, s.number) },
                                    contentAlignment = Alignment.Center,
                                ) {
                                    T(
                                        s.number, 15, weight = FontWeight.SemiBold,
                                        color = if (s.taken) K.secondary else K.text,
                                    )
                                }
                            }
                            // Keep cells a fixed width on the last (partial) row so a
                            // short row doesn't stretch to fill the whole width.
                            repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                    // Going back re-runs the search with the current From, To and date, which
                    // fetches fresh seat counts.
                    BackLink({ search() })
                }
                is TicketStep.Passenger -> {
                    Summary(cur.d, seat = cur.seat)
                    InputBox(
                        name, { name = it.take(60) }, Sw.t("Passenger name (as on ID)"),
                        size = 17, radius = 12.dp,
                    )
                    InputBox(
                        phone, { phone = it.take(20) }, Sw.t("Passenger phone"),
                        keyboard = KeyboardType.Phone, size = 17, radius = 12.dp,
                    )
                    T(
                        Sw.t("Available: %s", Pesa.money(store.available)),
                        13, color = K.secondary,
                    )
                    error?.let {
                        T(it, 14, color = K.negative, weight = FontWeight.SemiBold)
                    }
                    val paying = busy
                    PrimaryPill(
                        if (paying) Sw.t("Paying…")
                        else Sw.t("Pay %s from wallet", Pesa.money(cur.d.price, cur.d.currency)),
                        enabled = name.trim().length >= 2 && phone.isNotBlank() && !paying,
                        onClick = action@{
                            // If the price exceeds `store.available`, an error is shown and the
                            // dialog never opens.
                            if (cur.d.price > store.available) {
                                error = Sw.t("Not enough balance. Available: %s", Pesa.money(store.available))
                                return@action
                            }
                            // Stores the departure and seat; the dialog rendered near the top of
                            // this function does the booking.
                            authorizing = cur.d to cur.seat
                        },
                    )
                    // Hidden while paying. Seat-selection trips go back through `choose`, which
                    // refetches seats and replaces `key`; others re-run the search.
                    if (!paying) BackLink({
                        error = null
                        if (cur.d.seatSelection) choose(cur.d)
                        else search()
                    })
                }
                is TicketStep.Booked -> {
                    Column(
                        Modifier.fillMaxWidth().padding(top = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        val t = cur.t
                        // Only "confirmed" and "failed" get their own screens. Every other status,
                        // including "pending", shows the waiting view.
                        when (t.status) {
                            "confirmed" -> {
                                // A square code for the bus/ferry to scan, with the
                                // ticket code and the trip beneath it.
                                t.qrPayload?.let { payload ->
                                    Box(
                                        Modifier
                                            .clip(RoundedCornerShape(16.dp))
                                            .background(Color.White)
                                            .padding(12.dp),
                                    ) { QrImage(payload, 240, Sw.t("Ticket QR code")) }
                                }
                                // Wrapped in a `SelectionContainer` so the code text can be
                                // selected and copied.
                                t.ticketCode?.let { code ->
                                    SelectionContainer {
                                        Column(
                                            Modifier
                                                .fillMaxWidth()
                                                .background(K.surface, RoundedCornerShape(12.dp))
                                                .padding(12.dp),
                                            horizontalAlignment = Alignment.CenterHorizontally,
                                        ) {
                                            T("Ticket", 13, color = K.secondary)
                                            T(code, 18, weight = FontWeight.Bold)
                                        }
                                    }
                                }
                                TicketDetails(t)
                                T(
                                    "Show this QR code when you board.",
                                    14, color = K.secondary, align = TextAlign.Center,
                                )
                            }
                            "failed" -> {
                                Icon(Icons.Filled.Cancel, null, tint = K.negative, modifier = Modifier.size(56.dp))
                                T("Not booked", 20, weight = FontWeight.Bold)
                                // Uses the ticket's own reason when present, otherwise the generic
                                // message.
                                T(
                                    t.reason ?: "The operator didn't confirm this booking. Your money is back in your wallet.",
                                    14, color = K.negative, weight = FontWeight.SemiBold,
                                    align = TextAlign.Center,
                                )
                            }
                            else -> {
                                CircularProgressIndicator(color = K.ink)
                                T("Booking — we'll confirm shortly", 18, weight = FontWeight.Bold, align = TextAlign.Center)
                                // Details are shown while waiting too, so the user can see what
                                // was booked.
                                TicketDetails(t)
                                T(
                                    if (t.needsReview)
                                        "This is taking longer than usual. We're checking with the operator; your money is held safely until we know."
                                    else
                                        Sw.t("Your money is held until %s confirms. You can close this screen; we'll notify you.", t.operator),
                                    14, color = K.secondary, align = TextAlign.Center,
                                )
                            }
                        }
                        // Done calls `close` directly, without the busy check used by the Close
                        // action.
                        PrimaryPill("Done", onClick = close)
                        // Reloads the ticket list from the backend, not from any earlier Mine
                        // step.
                        Box(
                            Modifier.fillMaxWidth().heightIn(min = 44.dp)
                                .press(Sw.t("My tickets")) { loadMine() },
                            contentAlignment = Alignment.Center,
                        ) { T("My tickets", 14, weight = FontWeight.SemiBold) }
                    }
                }
                is TicketStep.Mine -> {
                    T("My tickets", 18, weight = FontWeight.Bold)
                    if (cur.list.isEmpty()) {
                        T("No tickets yet.", 15, color = K.secondary)
                    }
                    cur.list.forEach { t: Ticket ->
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 56.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(K.surface)
                                .press("${t.from} ${t.to}", scale = 0.98f) {
                                    // Opening a ticket reuses the Booked view. If the ticket is
                                    // pending, the polling effect starts for it.
                                    step = TicketStep.Booked(t)
                                }
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            InkIcon(
                                if (t.mode == "ferry") Icons.Filled.DirectionsBoat
                                else Icons.Filled.DirectionsBus
                            )
                            Column(Modifier.weight(1f)) {
                                T("${Sw.t(t.from)} → ${Sw.t(t.to)}", 16, weight = FontWeight.SemiBold)
                                T(
                                    "${TicketTime.day(t.departAt)} · ${TicketTime.time(t.departAt)} · ${t.operator}",
                                    13, color = K.secondary,
                                )
                            }
                            // Maps "confirmed" and "failed" to labels and shows any other status
                            // as Pending, matching the Booked view.
                            T(
                                when (t.status) {
                                    "confirmed" -> "Confirmed"
                                    "failed" -> "Not booked"
                                    else -> "Pending"
                                },
                                13, weight = FontWeight.SemiBold,
                                color = if (t.status == "failed") K.negative else K.secondary,
                            )
                        }
                    }
                    // Returns to the search form and keeps the current From, To and date.
                    BackLink({ step = TicketStep.Search })
                }
            }
        }
    }
}
