/*
 * Shows a ride-screen card where a trip's driver and passengers see each other's locations and the
 * pickup points on an osmdroid map, and can share their own location. rememberLiveFix turns
 * LocationManager updates into Compose state. FindEachOtherCard polls the server every 15 seconds
 * for pickups and shared locations while the active window holds. A second effect posts the newest
 * fix every 15 seconds while sharing is on. startSharing flips the sharing flag only after the
 * server accepts, and that flag is what starts the posting loop; PickupMap rebuilds every marker
 * from the current lists on each recomposition.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Returns the device's latest latitude/longitude as state, or null until any fix arrives.
 * Registration is keyed on enabled, so turning it off removes the listener. The remembered value
 * is not cleared, though, so the last fix keeps being returned.
 */
@Composable
private fun rememberLiveFix(enabled: Boolean): Pair<Double, Double>? {
    val ctx = LocalContext.current
    val fix = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    DisposableEffect(enabled) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        // Every update from either provider overwrites the fix, so whichever provider reported
        // last wins.
        val listener = LocationListener { location ->
            fix.value = location.latitude to location.longitude
        }
        if (enabled && lm != null && GeoLocator.granted(ctx)) {
            // Only providers that report as enabled get a listener; a check that throws counts as
            // disabled.
            val providers = listOf("gps", "network").filter { provider ->
                runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
            }
            for (provider in providers) {
                runCatching { lm.getLastKnownLocation(provider) }.getOrNull()?.let {
                    // The last-known location only seeds an empty fix, so the gps value (checked
                    // first) is kept over network until live updates arrive.
                    if (fix.value == null) fix.value = it.latitude to it.longitude
                }
                runCatching {
                    // Updates come at most every 15 s or every 5 m of movement, delivered on the
                    // main looper so the state write happens on the main thread. A failed request
                    // is swallowed, so the next provider still registers.
                    lm.requestLocationUpdates(provider, 15_000L, 5f, listener, ctx.mainLooper)
                }
            }
        }
        // The same listener serves both providers, so one removal ends them all; with no
        // LocationManager there is nothing to remove.
        onDispose { lm?.removeUpdates(listener) }
    }
    return fix.value
}

/**
 * The find-each-other card on the ride screen: you and the other side on one map
 * until pickup. A passenger sees the driver; the driver sees every passenger. Either
 * side can share their own location, sent to the server every 15 seconds.
 */
@Composable
fun FindEachOtherCard(model: RideModel, trip: RideTrip, amDriver: Boolean) {
    val context = LocalContext.current
    // Without a server the card renders nothing and starts no effects.
    val server = model.server ?: return

    // Refreshed on each poll tick so the window check is re-evaluated as time passes.
    val now = remember { mutableStateOf(ZonedDateTime.now()) }
    // IDs of users the server reports as picked up; replaced wholesale on each successful poll.
    val pickedUp = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val view = remember { mutableStateOf<RideLiveViewAll?>(null) }
    // Drives the posting effect below: true only after the server accepted a start.
    val sharing = remember { mutableStateOf(false) }
    // Error text shown under the card; cleared when a new share starts.
    val note = remember { mutableStateOf<String?>(null) }

    // Picked up: for the driver every passenger is aboard, for a passenger they are.
    val me = model.me
    val riders = trip.passenger.map { it.id }.toSet()
    // Example: riders {1, 2} with pickedUp {1} gives false, and {1, 2} gives true. A driver with
    // no passengers is never counted as picked up.
    val allPickedUp = if (amDriver) {
        riders.isNotEmpty() && riders.all { it in pickedUp.value }
    } else {
        me != null && me in pickedUp.value
    }
    // Gates the location listener, the server polling and the whole UI. A driver also needs at
    // least one passenger.
    val active = FindEachOther.window(model.departure(trip), now.value, allPickedUp)
        && (!amDriver || riders.isNotEmpty())
    val geo = rememberLiveFix(active)

    // Restarts when the trip or active changes. The clock keeps ticking while inactive, so the
    // window can open by itself. A failed pickedUp call keeps the previous set, but a failed view
    // call sets view to null so stale pins disappear.
    LaunchedEffect(trip.id, active) {
        while (true) {
            now.value = ZonedDateTime.now()
            if (active) {
                runCatching { server.pickedUp(trip.id) }.getOrNull()?.let { pickedUp.value = it }
                view.value = runCatching { server.liveShareView(trip.id) }.getOrNull()
            }
            delay(15_000L)
        }
    }

    // While we share: send our location every 15 seconds for the whole window.
    // A RideFailure ends the share; leaving the window stops it.
    val fixNow = rememberUpdatedState(geo)
    LaunchedEffect(sharing.value, active) {
        // Keyed on both values, so switching sharing on starts the loop and any change of active
        // restarts or ends it.
        if (!sharing.value) return@LaunchedEffect
        // Leaving the window tells the server to stop (failure ignored). Clearing the flag
        // relaunches this effect, which then returns at the first check.
        if (!active) {
            runCatching { server.liveShareStop(trip.id) }
            sharing.value = false
            return@LaunchedEffect
        }
        while (true) {
            // Read through rememberUpdatedState so the running loop sends the newest fix without
            // being restarted. A tick with no fix yet sends nothing.
            fixNow.value?.let { f ->
                try {
                    server.liveShareLocation(trip.id, f.first, f.second)
                } catch (e: RideFailure) {
                    sharing.value = false
                    note.value = Sw.t("Sharing has ended for this trip.")
                    return@LaunchedEffect
                } catch (_: Exception) {
                    // Any other failure keeps sharing.
                }
            }
            delay(15_000L)
        }
    }

    // Outside the window nothing is drawn, but both effects above keep running.
    if (!active) return

    val shared = view.value
    val visible = FindEachOther.visibleShares(shared, me, trip.user?.id, riders, amDriver)
    // Pickup points: each passenger's pickup for the driver (one dot per place),
    // otherwise your own pin or the trip's pickup.
    val pickups = if (amDriver) {
        // Labelled with the passenger's initial. distinctBy on the coordinates keeps the first
        // passenger's letter when two share a spot.
        trip.passenger.mapNotNull { u -> FindEachOther.pickupFor(u, trip)?.let { (initial(u.name)) to it } }
            .distinctBy { it.second }
    } else {
        // A passenger's own pin beats the trip pickup, and it is drawn without a letter.
        listOfNotNull((model.myPin(trip) ?: trip.pickup)?.let { "" to it })
    }

    val scope = rememberCoroutineScope()
    // Granting either fine or coarse location is enough to start; denying both only sets the note.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (results.values.any { it }) startSharing(scope, sharing, note, server, trip)
        else note.value = Sw.t("Location is off for VelsaRel. Turn it on in Settings to share it for pickup.")
    }

    Column(
        modifier = Modifier.fillMaxWidth().rideCard().padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        V29Section("Find each other")
        Text(
            Sw.t(
                if (amDriver) "Your passengers and you on one map, until pickup."
                else "Your driver and you on one map, until pickup."
            ),
            style = V29.text(14, color = V29.muted),
        )
        // The map: ink = you, orange = the other side's shared pins, credit = pickup points.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(V29.tile),
            contentAlignment = Alignment.TopStart,
        ) {
            // Your fix may be null; peers are labelled by initial, pickups as built above.
            PickupMap(
                me = geo,
                peers = visible.map { (initial(it.name)) to (it.lat to it.lng) },
                pickups = pickups,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Legend(V29.ink, Sw.t("You"))
            Legend(Palette.orange, Sw.t(if (amDriver) "Passenger" else "Driver"))
            Legend(V29.credit, Sw.t("Pickup"))
        }

        // Driver: who's sharing + their distance/age and the pickup's directions.
        if (amDriver) {
            trip.passenger.forEachIndexed { index, u ->
                if (index > 0) Hairline()
                // A passenger's row uses their visible share matched by user ID, if any.
                val share = visible.firstOrNull { it.userId == u.id }
                val pickup = FindEachOther.pickupFor(u, trip)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(u.name, maxLines = 1, style = V29.text(16, FontWeight.SemiBold))
                        // The first part is the distance when both your fix and their share exist,
                        // else their age line, else "Not sharing yet". The second part depends on
                        // whether the passenger set their own pin.
                        val bits = listOfNotNull(
                            share?.let {
                                geo?.let { g ->
                                    FindEachOther.distanceLabel(FindEachOther.distanceM(g, share.lat to share.lng))
                                } ?: ageLine(share)
                            } ?: Sw.t("Not sharing yet"),
                            if (u.pickup != null) Sw.t("Own pickup pin") else Sw.t("Trip's pickup point"),
                        )
                        Text(
                            bits.joinToString(" · "),
                            maxLines = 2,
                            style = V29.text(13, color = V29.muted),
                        )
                    }
                    if (pickup != null) {
                        Text(
                            Sw.t("Directions"),
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(V29.field)
                                .press(Sw.t("Directions to %s", u.name)) {
                                    // runCatching keeps a device with no app for the directions
                                    // URI from crashing on ActivityNotFoundException.
                                    runCatching {
                                        context.startActivity(
                                            Intent(Intent.ACTION_VIEW, Uri.parse(
                                                FindEachOther.directionsUri(pickup, u.name)
                                            ))
                                        )
                                    }
                                }
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            style = V29.text(14, FontWeight.SemiBold),
                        )
                    }
                }
            }
        } else {
            // Passenger: the driver's line, with the distance when both fixes exist.
            val driver = visible.firstOrNull()
            // A passenger treats the first visible share as the driver's.
            Text(
                text = when {
                    driver == null -> Sw.t("Your driver hasn't shared their location yet.")
                    geo != null -> FindEachOther.distanceLabel(
                        FindEachOther.distanceM(geo, driver.lat to driver.lng)
                    )
                    else -> Sw.t("Your driver is sharing their location.")
                },
                style = V29.text(16, FontWeight.SemiBold),
            )
            driver?.let { Text(ageLine(it), style = V29.text(13, color = V29.muted)) }
        }

        // Shows permission, start and end-of-share messages.
        note.value?.let { Text(it, style = V29.text(13, color = K.negative)) }

        // The action: share your own location, or stop sharing it.
        if (sharing.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Text(
                    Sw.t("Sharing your location until pickup"),
                    modifier = Modifier.weight(1f),
                    style = V29.text(14, FontWeight.Medium, V29.credit),
                )
                Text(
                    Sw.t("Stop"),
                    modifier = Modifier
                        .press(Sw.t("Stop sharing")) {
                            // The flag is cleared first so the posting loop is cancelled at once.
                            // The server stop runs in the background and its failure is ignored.
                            sharing.value = false
                            scope.launch { runCatching { server.liveShareStop(trip.id) } }
                        }
                        .padding(10.dp),
                    style = V29.text(14, FontWeight.SemiBold),
                )
            }
        } else {
            PrimaryPill(Sw.t("Share my location for pickup")) {
                // With location already granted, no permission dialog is shown.
                if (GeoLocator.granted(context)) {
                    startSharing(scope, sharing, note, server, trip)
                } else {
                    permLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                        )
                    )
                }
            }
        }
    }
}

/**
 * Clears any old note and asks the server to start sharing. sharing becomes true only on success,
 * which launches the posting loop; on failure the exception's message, or a fallback, goes into
 * the note.
 */
private fun startSharing(
    scope: CoroutineScope,
    sharing: MutableState<Boolean>,
    note: MutableState<String?>,
    server: RideServer,
    trip: RideTrip,
) {
    note.value = null
    scope.launch {
        try {
            server.liveShareStart(trip.id)
            sharing.value = true
        } catch (e: Exception) {
            note.value = e.message ?: Sw.t("Couldn't start sharing. Try again.")
        }
    }
}

/**
 * Example: " anna" gives "A", while null or blank gives "?".
 */
private fun initial(name: String?): String =
    name?.trim()?.firstOrNull()?.uppercaseChar()?.toString() ?: "?"

/** "updated 2 min ago" style line for a RideShare. */
private fun ageLine(s: RideShare): String {
    // With no age, only the name is shown (empty if there is none). Example: 45 s uses the seconds
    // form, and 150 s gives 150 / 60 = 2 min, the remainder dropped.
    val age = FindEachOther.ageSeconds(s.updatedAt) ?: return s.name ?: ""
    return Sw.t(
        "%s updated %s ago",
        s.name ?: "",
        if (age < 60) Sw.t("%ds", age) else Sw.t("%d min", age / 60),
    )
}

/**
 * A small dot in a marker colour with its label, matching the map's dots.
 */
@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(color))
        Text(label, style = V29.text(13, color = V29.muted))
    }
}

/** A round map marker: a white ring around a colored dot, with an optional letter. */
fun dotIcon(ctx: Context, color: Int, letter: String): Drawable {
    // The icon is 56 px square, so r = 28. The white disk has radius 28 and the coloured disk
    // radius 23, leaving a 5 px ring.
    val size = 56
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = android.graphics.Color.WHITE
    val r = size / 2f
    canvas.drawCircle(r, r, r, paint)
    paint.color = color
    canvas.drawCircle(r, r, r - 5, paint)
    if (letter.isNotEmpty()) {
        paint.color = android.graphics.Color.WHITE
        paint.textSize = 26f
        paint.textAlign = Paint.Align.CENTER
        paint.isFakeBoldText = true
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down to
        // centre the glyph. Example: ascent -24 and descent 6 give a baseline at 28 + 9 = 37.
        canvas.drawText(letter, r, r - (paint.descent() + paint.ascent()) / 2, paint)
    }
    return BitmapDrawable(ctx.resources, bitmap)
}

/**
 * Sets osmdroid's global Configuration each time a map is created: the package name as user agent,
 * with base path and tile cache in the app's cache directory. It returns a MapNik map with pinch
 * zoom and no zoom buttons.
 */
fun osmMap(c: Context): MapView {
    val config = Configuration.getInstance()
    config.setUserAgentValue(c.packageName)
    config.setOsmdroidBasePath(c.cacheDir)
    config.setOsmdroidTileCache(File(c.cacheDir, "tiles"))
    val map = MapView(c)
    map.setTileSource(TileSourceFactory.MAPNIK)
    map.setMultiTouchControls(true)
    map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    // Keep the surrounding scroll container from stealing map gestures.
    map.setOnTouchListener { v, event ->
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            v.parent?.requestDisallowInterceptTouchEvent(true)
        }
        // Returning false lets the map still handle the touch itself.
        false
    }
    return map
}

/**
 * Draws the three groups of dots on one map and fits the view around them.
 */
@Composable
private fun PickupMap(
    me: Pair<Double, Double>?,
    peers: List<Pair<String, Pair<Double, Double>>>,
    pickups: List<Pair<String, Pair<Double, Double>>>,
) {
    val meColor = V29.ink.toArgb()
    val peerColor = Palette.orange.toArgb()
    val pickupColor = V29.credit.toArgb()
    // The factory builds the map once. update runs on every recomposition with the new lists, and
    // onDetach is called when the view is released.
    AndroidView(
        factory = { c -> osmMap(c) },
        modifier = Modifier.fillMaxWidth().height(220.dp),
        onRelease = { it.onDetach() },
        update = { map ->
            fun dot(point: Pair<Double, Double>, color: Int, label: String): Marker {
                val marker = Marker(map)
                marker.position = GeoPoint(point.first, point.second)
                // Centring the anchor puts the dot's middle on the coordinate; with no info
                // window, tapping a dot opens nothing.
                marker.setAnchor(0.5f, 0.5f)
                marker.setInfoWindow(null)
                marker.setIcon(dotIcon(map.context, color, label))
                return marker
            }

            map.overlays.clear()
            for ((label, point) in pickups) {
                // Overlays are cleared before this refill, so markers never accumulate. Pickups go
                // in first, then peers, then you, so your dot is drawn on top.
                map.overlays.add(dot(point, pickupColor, label))
            }
            for ((label, point) in peers) {
                map.overlays.add(dot(point, peerColor, label))
            }
            if (me != null) {
                map.overlays.add(dot(me, meColor, ""))
            }
            val points = (listOfNotNull(me) + peers.map { it.second } + pickups.map { it.second })
                .map { GeoPoint(it.first, it.second) }
            map.post {
                // Two or more points fit a bounding box scaled by 1.6 for margin. A single point
                // is centred at zoom 15, and with none the view is left as is. Posting defers this
                // until the view's queued work, such as layout, has run.
                if (points.size >= 2) {
                    map.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.6f), false)
                } else {
                    points.firstOrNull()?.let {
                        map.controller.setZoom(15.0)
                        map.controller.setCenter(it)
                    }
                }
            }
            map.invalidate()
        },
    )
}
