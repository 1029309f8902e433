/*
 * Requests a pickup sequence from the server and shows it in a Compose section. RidePickupOrder
 * collects the riders that have a pickup point, plus the trip's first and last points. A button
 * tap launches pickupOrder in a coroutine, which posts the start, end and stops as lat/lng JSON
 * and maps the returned "order" array into a PickupPlan. The plan, a planning flag and an error
 * message live in remembered state. Once a plan exists, the button is replaced by a numbered list.
 */
package com.velsarel.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/// Sequencing the pickups: a "plan pickup order" control and the
/// resulting, numbered list of riders in the best pickup order.

suspend fun Api.pickupOrder(
    start: Pair<Double, Double>,
    end: Pair<Double, Double>,
    stops: List<Pair<String, Pair<Double, Double>>>,
): PickupPlan {
    // Each stop is the point's lat/lng object with an "id" added, so the returned order can be
    // matched back to riders.
    val body = JSONObject()
        .put("start", pickupPoint(start))
        .put("end", pickupPoint(end))
        .put("stops", org.json.JSONArray().also { a -> stops.forEach { st -> a.put(pickupPoint(st.second).put("id", st.first)) } })
    val r = call("POST", "api/v1/rides/pickup-order", body = body)
    val ordered = buildList {
        // A missing "order" array gives an empty plan rather than an exception, and entries
        // without "id" or "minutes" become "" and 0.
        val order = r.optJSONArray("order") ?: org.json.JSONArray()
        for (i in 0 until order.length()) add(order.getJSONObject(i))
    }
    // roads is true only when "source" is exactly "roads"; any other or absent value is labelled
    // as a straight-line estimate.
    return PickupPlan(
        order = ordered.map { PickupLeg(it.optString("id"), it.optInt("minutes")) },
        totalMinutes = r.optInt("totalMinutes"),
        roads = r.optString("source") == "roads",
    )
}

/**
 * first is written as latitude and second as longitude.
 */
private fun pickupPoint(p: Pair<Double, Double>) = JSONObject().put("lat", p.first).put("lng", p.second)

/// Offers "Plan pickup order", then lists the riders in the planned
/// pickup sequence. Only when there are two or more pickup points.
@Composable
fun RidePickupOrder(model: RideModel, trip: RideTrip) {
    val riders = trip.passenger.filter { it.pickup != null }
    val start = trip.points.firstOrNull()
    val end = trip.points.lastOrNull()
    // Needs at least two riders with pickups and at least two trip points, so that start and end
    // are distinct list entries.
    if (riders.size < 2 || start == null || end == null || trip.points.size < 2) return
    // Keyed on trip.id, so moving to another trip drops the old plan; planning and error are not
    // keyed.
    val plan = remember(trip.id) { mutableStateOf<PickupPlan?>(null) }
    val planning = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        T("Pickup order", 15, FontWeight.SemiBold)
        val current = plan.value
        if (current != null) {
            current.order.forEachIndexed { index, leg ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // index + 1 numbers the legs from 1.
                    Box(
                        modifier = Modifier.size(26.dp).background(K.ink, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { T("${index + 1}", 14, FontWeight.Bold, color = K.onInk) }
                    // Matches the leg id against each passenger's id string; an unmatched id shows
                    // the generic "Rider".
                    T(
                        trip.passenger.find { it.id.toString() == leg.id }?.name ?: Sw.t("Rider"),
                        15,
                        modifier = Modifier.weight(1f),
                    )
                    T(Sw.t("%s min", leg.minutes.toString()), 13, color = K.secondary)
                }
            }
            T(
                Sw.t("About %s min to the destination in all.", current.totalMinutes.toString()) + " " +
                    Sw.t(if (current.roads) "Drive times by road, without traffic." else "Rough estimate: straight-line distance."),
                12, color = K.secondary,
            )
        } else {
            OutlinePill(if (planning.value) Sw.t("Planning…") else Sw.t("Plan the best pickup order"), Modifier.fillMaxWidth()) {
                // Skips taps while a request is running, so only one call is in flight.
                if (!planning.value) scope.launch {
                    planning.value = true
                    error.value = null
                    // Any failure sets the message and leaves plan null through getOrNull, so the
                    // button stays for a retry.
                    runCatching {
                        // The !! holds because riders was filtered to non-null pickups.
                        model.store.api.pickupOrder(start, end, riders.map { it.id.toString() to it.pickup!! })
                    }.onFailure { error.value = Sw.t("Couldn't plan the order. Try again.") }
                        .also { plan.value = it.getOrNull() }
                    planning.value = false
                }
            }
        }
        // Shown under either branch and cleared when the next attempt starts.
        error.value?.let { T(it, 13, color = K.negative) }
    }
}
