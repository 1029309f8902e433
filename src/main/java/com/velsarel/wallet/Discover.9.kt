/*
 * Shows the signed-in user's bookings in a sheet, loads them from the store's API, and lets the
 * user act on each one. A reload counter drives the fetch: each successful action bumps it, which
 * re-runs the load effect and refreshes the list. Actions go through one local helper, which
 * records which booking is busy and shows the error if one fails. Two pieces of state choose an
 * overlay: reporting replaces the whole sheet with the problem form, while completing puts a
 * confirm dialog over the list.
 */
package com.velsarel.wallet

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import org.json.JSONObject

// MARK: - Bookings sheet

@Composable
fun MyBookingsSheet(store: Store, open: (Sheet) -> Unit, close: () -> Unit) {
    // Null means no load has finished yet and shows the spinner; a failed first load sets it to an
    // empty list so the spinner stops.
    var stateBookings by remember { mutableStateOf<List<MarketBooking>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the publicId of the booking whose action is in flight; any non-null value blocks
    // cancel, report and mark-done for every booking.
    var busy by remember { mutableStateOf<String?>(null) }
    var reporting by remember { mutableStateOf<MarketBooking?>(null) }
    var completing by remember { mutableStateOf<MarketBooking?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Sends a booking action while the booking is marked busy; true when it went through.
    suspend fun run(booking: MarketBooking, action: String, payload: JSONObject): Boolean {
        // An earlier error is cleared here, so a stale message disappears as soon as a new action
        // starts.
        busy = booking.publicId
        error = null
        val result = runCatching { store.api.bookingAction(booking.publicId, action, payload) }
        busy = null
        result
            .onSuccess { reload++ }
            .onFailure { error = it.message }
        return result.isSuccess
    }

    // Keyed on reload, so incrementing it after an action cancels any running load and fetches
    // again. If a later load fails, the list already shown stays in place beside the error.
    LaunchedEffect(reload) {
        runCatching { store.api.bookings() }
            .onSuccess { stateBookings = it }
            .onFailure { error = it.message; if (stateBookings == null) stateBookings = emptyList() }
    }

    // The problem form takes over the sheet. The lambda's result is the Boolean from run, so the
    // form receives whether the dispute went through.
    reporting?.let { booking ->
        ReportProblemSheet(
            booking,
            onDismiss = { reporting = null },
            onSubmit = { reason, details ->
                val payload = JSONObject()
                    .put("reason", reason)
                    .put("details", details)
                run(booking, "dispute", payload)
            },
        )
        // This early return skips the list entirely while reporting is set; reporting is cleared
        // only by onDismiss.
        return
    }
    completing?.let { booking ->
        AuthorizeDialog(
            Sw.t("Mark as done and pay"),
            { completing = null },
        ) {
            // completing is cleared after run returns, whether or not it succeeded, so a failed
            // completion closes the dialog and shows its error on the list.
            scope.launch {
                run(booking, "complete", JSONObject())
                completing = null
            }
        }
    }

    SheetFrame(
        "My bookings",
        ("Close" to close),
        background = K.surface,
    ) {
        Column(
            Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Copied into a local because a delegated state property cannot be smart-cast after
            // the null check.
            val list = stateBookings
            if (list == null) {
                Box(
                    Modifier.fillMaxWidth().padding(30.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = K.ink)
                }
            }
            error?.let { T(it, 13, color = K.negative) }
            if (list != null && list.isEmpty()) {
                T("No bookings yet.", 14, color = K.inkFaint)
            }
            list?.forEach { booking ->
                Column(
                    Modifier.fillMaxWidth().kitCard().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row {
                        Column(Modifier.weight(1f)) {
                            T(booking.title, 15, FontWeight.SemiBold)
                            T("${booking.businessName} · ${booking.whenLine}", 12, color = K.inkFaint)
                        }
                        T(booking.money(booking.amount), 14, FontWeight.SemiBold)
                    }
                    T(booking.statusText, 13, FontWeight.Medium, color = if (booking.open) K.text else K.inkFaint)

                    booking.consult?.let { ConsultCard(it) }

                    // Messaging stays available after a booking closes, for as long as recent()
                    // holds.
                    if (booking.open || booking.recent()) {
                        EngagementButton(
                            EngagementRoom.booking(booking.publicId),
                            if (booking.kind == "telehealth") Sw.t("Message %s", booking.businessName)
                            else Sw.t("Message and find %s", booking.businessName),
                            open,
                        )
                    }
                    // The call button appears only for open bookings. A plus sign is added in
                    // front of the stored number, and runCatching ignores a failure to start the
                    // dialer.
                    booking.businessPhone?.takeIf { booking.open }?.let { phone ->
                        OutlinePill(Sw.t("Call %s", "+$phone")) {
                            runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$phone"))) }
                        }
                    }
                    if (booking.status == "accepted") {
                        // releaseAt is parsed as an ISO-8601 date-time with an offset. If it can't
                        // be parsed, the auto-payment note is left out rather than showing the raw
                        // text.
                        booking.releaseAt?.let { raw ->
                            runCatching {
                                OffsetDateTime.parse(raw)
                                    .format(DateTimeFormatter.ofPattern("d MMM yyyy"))
                            }.getOrNull()?.let { when_ ->
                                T(
                                    Sw.t("Paid to the business automatically on %s unless you mark it done sooner.", when_),
                                    12, color = K.inkFaint,
                                )
                            }
                        }
                    }
                    if (booking.refunded > 0) {
                        T(Sw.t("Refunded %s", booking.money(booking.refunded)), 12, color = K.inkFaint)
                    }
                    // Dispute replies and decisions use the same run helper, so they also set busy
                    // and reload the list on success.
                    booking.dispute?.let { record ->
                        DisputeThread(booking, record, isBusiness = false) { action, payload ->
                            run(booking, action, payload)
                        }
                    }

                    if (booking.status == "requested") {
                        OutlinePill("Cancel booking") {
                            // The tap is dropped while any booking's action is running, not only
                            // this one's.
                            if (busy != null) return@OutlinePill
                            scope.launch {
                                run(booking, "cancel", JSONObject())
                            }
                        }
                    } else if (booking.status == "accepted" && !booking.disputed) {
                        // Mark as done and pay is hidden once a dispute is open. It only opens the
                        // confirm dialog; the complete action is sent from that dialog.
                        PrimaryPill("Mark as done and pay", enabled = busy == null) {
                            completing = booking
                        }
                    }
                    // Report a problem appears only when there is no dispute yet, something
                    // remains refundable, and the booking is either accepted or recent.
                    if (booking.dispute == null && (booking.status == "accepted" || booking.recent()) && booking.refundable > 0) {
                        OutlinePill("Report a problem") {
                            if (busy != null) return@OutlinePill
                            reporting = booking
                        }
                    }
                }
            }
        }
    }
}
