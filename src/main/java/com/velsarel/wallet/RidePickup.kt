/*
 * Lets a rider choose a ride pickup point by panning an osmdroid map under a fixed pin, then hands
 * the map centre, or null for the trip's own pickup point, to the caller's suspend callback. The
 * MapView sits in Compose state, and assigning it from the AndroidView factory is what starts the
 * LaunchedEffect that positions the map and may ask for location. Location lookups go through
 * locate, which runs RideLocator in a coroutine and either recentres the map or sets a note.
 * Saving goes through finish, which raises the working flag while onPick runs and shows any
 * exception message as an error.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.velsarel.wallet.Sw.t
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Where to meet the driver. A map with a fixed centre pin; the rider
 * moves the map under it, and the map centre is what gets saved.
 * "Use my location" recentres on the GPS fix, asking for location
 * permission if it isn't granted yet. "Use the trip's pickup point"
 * saves no pin of its own.
 */
@Composable
fun RidePickupPicker(
    trip: RideTrip,
    current: Pair<Double, Double>?,
    title: String,
    confirm: String,
    back: () -> Unit,
    onPick: suspend (Pair<Double, Double>?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the AndroidView factory builds the map; until then centre does nothing and
    // the confirm button ignores taps.
    var map by remember { mutableStateOf<MapView?>(null) }
    var working by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Always zooms to 17 before centring, so a GPS fix or saved pin opens at street level; returns
    // quietly if the map does not exist yet.
    fun centre(p: Pair<Double, Double>) {
        val v = map ?: return
        v.controller?.apply {
            setZoom(17.0)
            setCenter(GeoPoint(p.first, p.second))
        }
    }

    // Returns the Job, but no caller waits on it. Only a Found result moves the map and clears the
    // note; Denied and Failed leave the map where it is and explain why in the note.
    fun locate(): Job =
        scope.launch {
            when (val r = RideLocator.locate(ctx)) {
                is RideLocator.Result.Found -> {
                    centre(r.lat to r.lng)
                    note = null
                }
                RideLocator.Result.Denied -> note =
                    t("Location is off for VelsaRel. Move the map to your pickup point instead.")
                RideLocator.Result.Failed -> note =
                    t("Couldn't find your location. Move the map to your pickup point instead.")
            }
        }

    // The callback ignores which permissions were granted and calls locate either way, so
    // RideLocator's result decides what the rider sees.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        locate()
    }

    // Sets working before launching so the confirm pill shows the saving label and disables at
    // once. working returns to false after both success and a caught exception.
    fun finish(pin: Pair<Double, Double>?) {
        working = true
        error = null
        scope.launch {
            try {
                onPick(pin)
            } catch (e: Exception) {
                error = e.message ?: t("Something went wrong. Try again.")
            }
            working = false
        }
    }

    // Open on the existing pin, else the trip's pickup. Without an
    // existing pin, also try GPS, asking for location permission if
    // it isn't granted yet.
    LaunchedEffect(map) {
        // Keyed on map, so the first run, while map is still null, returns here and the effect
        // runs again once the factory assigns the view.
        val v = map ?: return@LaunchedEffect
        // centre returns Unit, so a non-null current stops the elvis from also centring on the
        // trip's pickup. With current null and a trip pickup set, the map opens on that pickup,
        // and a later GPS fix may move it.
        current?.let(::centre) ?: trip.pickup?.let(::centre)
        if (current == null) {
            if (GeoLocator.granted(ctx)) locate()
            else ask.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        }
        v.invalidate()
    }

    RidePage(title, back) {
        Text(
            t("Move the map so the pin sits where the driver should pick you up."),
            style = V29.text(15, color = V29.muted),
        )

        // The Box centres the pin icon over the map; the icon's 20 dp upward offset raises the 44
        // dp pin so its lower end, not its middle, sits near the map centre that gets saved.
        Box(modifier = Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(24.dp)),
            contentAlignment = Alignment.Center) {
            AndroidView(
                modifier = Modifier.fillMaxWidth().height(360.dp),
                factory = { c ->
                    osmMap(c).also {
                        // The trip's own pickup point, drawn as a grey
                        // dot under the centre pin.
                        trip.pickup?.let { p ->
                            it.overlays.add(
                                Marker(it).apply {
                                    position = GeoPoint(p.first, p.second)
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                                    infoWindow = null
                                    icon = dotIcon(c, 0xFF888888.toInt(), "")
                                },
                            )
                        }
                        // Publishing the view here triggers the LaunchedEffect above.
                        map = it
                    }
                },
                onRelease = { it.onDetach() },
            )
            Icon(
                Ic.location, contentDescription = t("Pickup pin"),
                tint = Palette.orange,
                modifier = Modifier.size(44.dp).offset(y = (-20).dp),
            )
        }

        Row(
            modifier = Modifier.heightIn(min = 44.dp).press(t("Use my location")) {
                // Same path as on opening: locate directly when permission is already held,
                // otherwise ask first and let the launcher callback run locate.
                if (GeoLocator.granted(ctx)) locate()
                else ask.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Ic.location, contentDescription = null, Modifier.size(16.dp), tint = V29.ink)
            Text(t("Use my location"), style = V29.text(14, weight = FontWeight.Medium))
        }

        note?.let { Text(it, style = V29.text(13, color = V29.muted)) }
        error?.let {
            Text(it, style = V29.text(13, weight = FontWeight.Medium, color = k.negative))
        }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The pin is read from the map centre at the moment of the tap and passed through
            // RidePickupRules.pin before saving.
            PrimaryPill(
                text = if (working) t("Saving…") else confirm,
                enabled = !working,
                onClick = {
                    val c = map?.mapCenter ?: return@PrimaryPill
                    finish(RidePickupRules.pin(c.latitude, c.longitude))
                },
            )
            // This pill has no enabled flag, so the working check is what stops a second save from
            // starting while one is in progress; null tells onPick to keep no pin of its own.
            OutlinePill(t("Use the trip's pickup point"), onClick = {
                if (!working) finish(null)
            })
        }
    }
}
