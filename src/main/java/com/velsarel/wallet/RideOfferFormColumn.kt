/*
 * Draws the form a driver uses to post a ride offer. It writes every edit straight into state
 * holders passed in by the caller and keeps no state of its own beyond two values for the "Leaving
 * now" shortcut. Rendering happens when the class is invoked inside a ColumnScope. That draws the
 * mode switch, route pickers, shortcut, date, repeat, seats, price and notes fields, then an error
 * card and the post button. "Leaving now" asks for location permission when needed and then runs
 * leaveNow in a coroutine. Posting marks postingState and hands the shared state to
 * postRideOffers, which reports back through errorState, needsProfileState and postingState.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState parameters belong to the caller, so writes here reach the caller and trigger
 * recomposition. canPost, suggested, overLimit and places are plain vals read as passed, so they
 * only change when the caller builds a new instance.
 */
internal class RideOfferFormColumn(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val model: RideModel,
    private val push: (RideRoute) -> Unit,
    private val canPost: Boolean,
    private val offer: RideOffer,
    private val onPosted: () -> Unit,
    private val cityState: MutableState<Boolean>,
    private val fromState: MutableState<RideCity>,
    private val toState: MutableState<RideCity>,
    private val repeatWeekdaysState: MutableState<Boolean>,
    private val places: List<RideCity>,
    private val dateState: MutableState<ZonedDateTime>,
    private val seatsState: MutableIntState,
    private val suggested: Int,
    private val priceState: MutableState<String>,
    private val maxSeatState: MutableState<Int?>,
    private val overLimit: Boolean,
    private val notesState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val needsProfileState: MutableState<Boolean>,
    private val postingState: MutableState<Boolean> 
) {
    /**
     * Emits its children into the receiver column in order, reading each state's value so the form
     * redraws when any of them changes.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Mode switch — pick a town trip or a daily Dar ride. It presets the places
        // for the route choices below.
        Box(Modifier.clip(CircleShape).background(Color.White)) {
            RideModePicker(cityState.value) { isCity ->
                cityState.value = isCity
                RideShared.setCity(isCity)
                // first throws if no darAreas entry has this name, so darAreas must contain both
                // preset names. Town mode takes indices 0 and 1, so RideCity.all needs at least
                // two entries.
                fromState.value = if (isCity) RideCity.darAreas.first { it.name == "Mbezi Beach" } else RideCity.all[0]
                toState.value = if (isCity) RideCity.darAreas.first { it.name == "Posta" } else RideCity.all[1]
                // Weekday repeats exist only for city rides, so leaving city mode clears the flag
                // that drives the "Post 5 trips" label and is handed to postRideOffers.
                if (!isCity) repeatWeekdaysState.value = false
            }
        }

        Column(Modifier.fillMaxWidth().kitCard()) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                T("From", 12, weight = FontWeight.SemiBold, color = K.secondary)
                // Both pickers offer the same places list, so "from" and "to" can end up equal.
                Choice(fromState.value.name, places, { it.name }, true) { fromState.value = it }
            }
            Box(
                Modifier
                    .padding(start = 16.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(K.hairline)
            )
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                T("To", 12, weight = FontWeight.SemiBold, color = K.secondary)
                Choice(toState.value.name, places, { it.name }, true) { toState.value = it }
            }
        }

        // Equal ends only show a hint here; whether posting is allowed is decided by canPost from
        // the caller.
        if (fromState.value == toState.value) {
            T(
                if (cityState.value) "Pick two different places." else "Pick two different towns.",
                size = 13,
                color = K.secondary
            )
        }

        // Anchor this to where you are now, and set it to leave right away.
        // Finds your place and snaps to the nearest place we cover.
        val finding = remember { mutableStateOf(false) }
        val nowNote = remember { mutableStateOf<String?>(null) }
        // The callback runs leaveNow whatever the user answered. A refused permission then shows
        // up through leaveNow's not-found note rather than being handled here.
        val locationPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            leaveNow(
                scope,
                finding,
                nowNote,
                ctx,
                cityState,
                dateState,
                fromState,
                toState
            )
        }
        OutlinePill(if (finding.value) Sw.t("Finding you…") else Sw.t("Leaving now")) {
            // Ignores taps while a lookup is running, so only one leaveNow coroutine runs at a
            // time.
            if (finding.value) return@OutlinePill
            // With permission already held, the lookup starts at once and skips the dialog.
            if (GeoLocator.granted(ctx)) {
                leaveNow(
                    scope,
                    finding,
                    nowNote,
                    ctx,
                    cityState,
                    dateState,
                    fromState,
                    toState
                )
            } else {
                locationPermission.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    )
                )
            }
        }
        // Shows the note leaveNow sets when it can't place the user. Each new run clears it first.
        nowNote.value?.let { T(it, size = 13, color = K.secondary) }

        Field("Leaving") { RideOfferFormDateField(ctx, dateState)(this) }

        // Daily city rides only — repeat this trip on weekdays.
        if (cityState.value) {
            Field("Repeat") { RideOfferFormRepeat(repeatWeekdaysState) }
        }
        Field("Free seats") { RideOfferFormSeats(seatsState) }
        // Price content also gets the seat count and max-seat state, so it can work with seats as
        // well as the price text.
        Field("Price per seat (TZS)") {
            RideOfferPriceContent(
                suggested,
                priceState,
                seatsState,
                maxSeatState,
                overLimit
            )(this)
        }
        Field("Notes for riders (optional)") { RideOfferNotesContent(notesState)(this) }

        // errorState is filled by postRideOffers. It is cleared when Post is tapped again or when
        // the driver-profile screen calls back.
        errorState.value?.let { error: String ->
            Row(
                Modifier.fillMaxWidth().kitCard().padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    Icons.Outlined.WarningAmber,
                    contentDescription = null,
                    tint = K.text
                )
                T(error, size = 14)
            }
        }

        // No driver profile yet: open the form to fill it in.
        if (needsProfileState.value && model.server != null) {
            OutlinePill("Finish driver profile") {
                push(
                    RideRoute.DriverProfile {
                        // Runs when the driver-profile route invokes its callback, hiding this
                        // button and the old error so the driver can post again.
                        needsProfileState.value = false
                        errorState.value = null
                    }
                )
            }
        }

        PrimaryPill(
            if (postingState.value) {
                "Posting…"
            } else {
                // Five trips match a weekday repeat, which only counts in city mode.
                if (cityState.value && repeatWeekdaysState.value) "Post 5 trips" else "Post trip"
            },
            enabled = canPost
        ) {
            // Both values change before the coroutine starts, so the label switches to "Posting…"
            // and any old error card disappears in the same frame.
            postingState.value = true
            errorState.value = null
            scope.launch {
                postRideOffers(
                    offer,
                    onPosted,
                    cityState,
                    repeatWeekdaysState,
                    dateState,
                    model,
                    errorState,
                    needsProfileState,
                    postingState
                )
            }
        }

        // The payout note depends on the mode. In city mode the hour count 2 is passed as the
        // argument for the string's %s.
        T(
            if (cityState.value) Sw.t("Riders pay from their VelsaRel wallet when you accept them. You get paid %s hours after departure.", 2) else "Riders pay from their VelsaRel wallet when you accept them. You get paid after the trip.",
            size = 12,
            color = K.secondary
        )
    }

    // "Leaving now" for the daily-ride composer: find you, snap the "from" to
    // the nearest place we cover, and set the departure to leave now.
    private fun leaveNow(
        scope: CoroutineScope,
        finding: MutableState<Boolean>,
        nowNote: MutableState<String?>,
        ctx: Context,
        cityState: MutableState<Boolean>,
        dateState: MutableState<ZonedDateTime>,
        fromState: MutableState<RideCity>,
        toState: MutableState<RideCity>
    ) {
        // Set before launching, so the pill shows "Finding you…" and blocks repeat taps while the
        // lookup suspends.
        finding.value = true
        nowNote.value = null
        scope.launch {
            // Force daily-ride mode first, because the origin chosen below comes from darAreas.
            // Coming from town mode, preset both ends the same way the mode switch does.
            if (!cityState.value) {
                fromState.value = RideCity.darAreas.first { it.name == "Mbezi Beach" }
                toState.value = RideCity.darAreas.first { it.name == "Posta" }
            }
            cityState.value = true
            RideShared.setCity(true)
            // The departure is set from the current time in RideDates.tz before the lookup, so it
            // changes even when location fails.
            val now = ZonedDateTime.now(RideDates.tz)
            dateState.value = RideNow.leavingNowDeparture(now)
            // Every result other than Found falls to the else branch and leaves "from" unchanged.
            when (val located = RideLocator.locate(ctx)) {
                is RideLocator.Result.Found -> {
                    // Picks the closest darAreas entry within the 25000.0 cutoff, or null when
                    // none is inside it.
                    val near = RideCity.nearest(located.lat, located.lng, RideCity.darAreas, 25000.0)
                    if (near != null) {
                        fromState.value = near
                        // Keeps the two ends apart: if the destination is now the new origin, it
                        // moves to the first other darAreas entry. This needs at least two
                        // entries.
                        if (toState.value == near) toState.value = RideCity.darAreas.first { it != near }
                    } else {
                        nowNote.value = Sw.t("You're not near a place we cover yet. Choose where you leave from.")
                    }
                }

                else -> nowNote.value = Sw.t("Couldn't find your location. Choose where you leave from.")
            }
            // Clears the busy flag after either branch, so the pill goes back to "Leaving now".
            finding.value = false
        }
    }

}
