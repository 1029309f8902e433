package com.velsarel.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private enum class Pick { REQUEST, MOVE }
private enum class Ask { CANCEL, NO_SHOW }

/** One trip as the signed-in user sees it: passenger (request, pay, cancel, report) or driver (requests, pickups). */
@Composable
internal fun RideTripPage(model: RideModel, start: RideTrip, push: (RideRoute) -> Unit, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val tripState = remember(start.id) { mutableStateOf(start) }
    val trip = tripState.value
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var picking by remember { mutableStateOf<Pick?>(null) }
    var asking by remember { mutableStateOf<Ask?>(null) }
    val changed: (RideTrip) -> Unit = { tripState.value = it }

    suspend fun reload() {
        tripState.value = model.reload(tripState.value)
        if (model.booking(tripState.value) == RideBooking.OWN_TRIP) model.loadRequests(tripState.value)
        else model.loadFare(tripState.value)
    }
    LaunchedEffect(start.id) { reload() }

    // One action at a time; a failure shows under the actions.
    fun act(after: suspend () -> Unit = { reload() }, work: suspend () -> Unit) {
        busy.value = true
        error.value = null
        scope.launch {
            try { work(); after() } catch (e: Exception) { error.value = e.message ?: Sw.t("Something went wrong. Try again.") }
            busy.value = false
        }
    }

    picking?.let { mode ->
        RidePickupPicker(
            trip, model.myPin(trip),
            Sw.t(if (mode == Pick.MOVE) "Move my pickup point" else "Where should the driver pick you up?"),
            Sw.t(if (mode == Pick.MOVE) "Save pickup point" else "Request seat"),
            back = { picking = null },
        ) { pin ->
            if (mode == Pick.REQUEST) model.requestSeat(trip, pin) else if (pin != null) model.movePickup(trip, pin)
            picking = null
            reload()
        }
        return
    }

    asking?.let { ask ->
        AlertDialog(
            onDismissRequest = { asking = null },
            text = {
                T(
                    if (ask == Ask.CANCEL) "The driver is paid after the trip. Cancel before departure and you get it all back."
                    else "Tell VelsaRel the driver didn't come? The driver won't be paid while we check, and we may contact you both.",
                )
            },
            confirmButton = {
                TextButton(
                    {
                        asking = null
                        if (ask == Ask.CANCEL) act({ back() }) { cancelRideTrip(model, tripState) } else act { reportRideNoShow(model, tripState) }
                    },
                    content = RideConfirmConfirmText(if (ask == Ask.CANCEL) "Cancel seat" else "Report it").content,
                )
            },
            dismissButton = { TextButton({ asking = null }, content = RideConfirmKeepText("Keep it").content) },
        )
    }

    val (dep, arr) = RideDay.times(trip)
    val price = RidePrice.label(trip.seatPriceCents)
    RidePage(Sw.t("Ride details"), back) {
        Headline("${trip.fromTown} → ${trip.toTown}", 26)
        T(
            listOfNotNull(RideDay.dayLabel(trip.tripDate), listOfNotNull(dep, arr).joinToString(" → ").ifEmpty { null }, trip.estimatedTime?.let(RideDates::duration))
                .joinToString(" · "),
            14, color = K.secondary,
        )
        SummaryRow(Sw.t("per passenger"), price)
        trip.seatsAvailable?.let { SummaryRow(Sw.t("Seats"), Sw.t("%d of %d left", it, trip.totalSeats ?: it)) }
        trip.car?.let { SummaryRow(Sw.t("Car"), it) }
        trip.description?.let { T(it, 14) }
        trip.user?.let { RideUserRow(it, true) { push(RideRoute.Profile(it)) } }

        when (model.booking(trip)) {
            RideBooking.OPEN -> {
                T(Sw.t("After acceptance, pay at least %d minutes before leaving to keep your seat.", RideFarePolicy.payBeforeMinutes), 13, color = K.secondary)
                PrimaryPill(if (busy.value) Sw.t("Requesting…") else Sw.t("Request seat · %s", price), !busy.value) {
                    if (RidePickupRules.asksAtBooking(trip)) picking = Pick.REQUEST else act { requestRideSeat(model, tripState) }
                }
            }
            RideBooking.PENDING -> {
                T("Requested. Waiting for the driver to accept.", 15, FontWeight.SemiBold)
                if (trip.isCity) OutlinePill(Sw.t("Move my pickup point")) { picking = Pick.MOVE }
                OutlinePill(Sw.t("Cancel request")) { asking = Ask.CANCEL }
            }
            RideBooking.FULL -> T("Trip full", 15, FontWeight.SemiBold)
            RideBooking.CONFIRMED -> {
                val fare = model.fares[trip.id] ?: "none"
                when (fare) {
                    "held" -> {
                        T("Fare held", 15, FontWeight.SemiBold)
                        model.fareSavings[trip.id]?.let { (welcome, credit) ->
                            T(listOfNotNull(
                                Sw.t("Welcome discount %s", Pesa.money(welcome, "TZS")).takeIf { welcome > 0 },
                                Sw.t("Ride credit %s", Pesa.money(credit, "TZS")).takeIf { credit > 0 },
                            ).joinToString(" · "), 13, color = K.secondary)
                        }
                        if (trip.id in model.reportedNoShows) {
                            T(Sw.t("You reported that the driver didn't come. Your %s stays on hold while VelsaRel checks.", price), 13, color = K.secondary)
                        } else if (model.hasLeft(trip)) {
                            OutlinePill(Sw.t("The driver didn't come")) { asking = Ask.NO_SHOW }
                        }
                    }
                    "settled" -> T("Paid to the driver.", 15, FontWeight.SemiBold)
                    "none", "refunded" -> if ((trip.seatPriceCents ?: 0) > 0) {
                        T("Your seat is confirmed. Pay now to lock it in.", 15, FontWeight.SemiBold)
                        PrimaryPill(Sw.t("Pay %s from wallet", price), !busy.value) { act { payRideFare(model, tripState) } }
                    }
                    else -> T(fare, 15, FontWeight.SemiBold)
                }
                if (trip.isCity) OutlinePill(Sw.t("Move my pickup point")) { picking = Pick.MOVE }
                if (model.hasLeft(trip)) T("This trip has left, so the seat can no longer be cancelled.", 13, color = K.secondary)
                else OutlinePill(Sw.t("Cancel my seat")) { asking = Ask.CANCEL }
                FindEachOtherCard(model, trip, amDriver = false)
            }
            RideBooking.OWN_TRIP -> {
                val requests = model.requests[trip.id].orEmpty()
                if (requests.isNotEmpty()) V29Section("Seat requests")
                requests.forEach { r ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        T(r.user.name, 15, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Pill(Sw.t("Accept")) { RideRequestAcceptAction(r, scope, busy, error, model, trip, changed)() }
                        Pill(Sw.t("Decline")) { RideRequestDeclineAction(r, scope, busy, error, model, trip, changed)() }
                    }
                }
                if (trip.passenger.isNotEmpty()) V29Section("Passengers")
                trip.passenger.forEach { p -> RideUserRow(p, false) { push(RideRoute.Profile(p)) } }
                RidePickupOrder(model, trip)
                FindEachOtherCard(model, trip, amDriver = true)
            }
        }
        error.value?.let { FormError(it) }
    }
}

/** A driver or rider: avatar, name, rating; opens their ratings. */
@Composable
private fun RideUserRow(user: RideUser, driver: Boolean, open: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().press(onClick = open),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(user.name, 40)
        Column(Modifier.weight(1f)) {
            T(user.name, 15, FontWeight.SemiBold)
            val rating = if ((user.ratingCount ?: 0) > 0) Sw.t("Rated %s out of 5 from %d reviews", "%.1f".format(java.util.Locale.US, user.ratingAvg ?: 0.0), user.ratingCount ?: 0)
            else Sw.t("New driver").takeIf { driver }
            T(listOfNotNull(Sw.t(if (driver) "Driver" else "Rider"), rating, Sw.t("Verified driver").takeIf { user.verified }).joinToString(" · "), 13, color = K.secondary)
        }
    }
}

/**
 * The driver's answer to a seat request ([accept], else decline): [busy] while it runs, the
 * failure's message in [error], and the trip as it now stands to [changed].
 */
@Suppress("UNCHECKED_CAST")
private fun answerRideRequest(
    accept: Boolean, request: RideRequest, scope: CoroutineScope, busy: MutableState<*>, error: MutableState<*>,
    model: RideModel, trip: RideTrip, changed: Function1<*, *>,
) {
    busy as MutableState<Boolean>
    error as MutableState<String?>
    busy.value = true
    error.value = null
    scope.launch {
        try {
            model.respond(trip, request, accept)
            (changed as (RideTrip) -> Unit)(model.reload(trip))
        } catch (e: Exception) {
            error.value = e.message ?: Sw.t("Something went wrong. Try again.")
        }
        busy.value = false
    }
}

/** Accept, for [RideRequestAcceptAction]. */
internal fun runRideRequestAcceptAction(
    request: RideRequest, scope: CoroutineScope, busy: MutableState<*>, error: MutableState<*>,
    model: RideModel, trip: RideTrip, changed: Function1<*, *>,
) = answerRideRequest(true, request, scope, busy, error, model, trip, changed)

/** Decline, for [RideRequestDeclineAction]. */
internal fun runRideRequestDeclineAction(
    request: RideRequest, scope: CoroutineScope, busy: MutableState<*>, error: MutableState<*>,
    model: RideModel, trip: RideTrip, changed: Function1<*, *>,
) = answerRideRequest(false, request, scope, busy, error, model, trip, changed)
