package com.velsarel.wallet

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.LocalTime

@Composable
fun WeatherCard(store: Store, modifier: Modifier = Modifier, city: String? = null) {
    val ctx = LocalContext.current
    var w by remember { mutableStateOf<Weather?>(null) }
    // Where the reading is for (device GPS vs a saved/default city) and how to name it.
    var byLocation by remember { mutableStateOf(false) }
    var onDevice by remember { mutableStateOf<String?>(null) }

    // Location consent: the system dialog is only launched from the rationale dialog's button.
    var locGranted by remember { mutableStateOf(GeoLocator.granted(ctx)) }  // only flipped in an async callback / onResume
    var rationale by remember { mutableStateOf(false) }
    var prompting by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }

    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        prompting = false
        locGranted = granted
        // Bumping retry re-keys the load effect below, cancelling any load in flight and starting
        // again from device location.
        retry += 1   // re-run the effect with the new grant state
    }

    // Pick up a grant or revocation made in the Settings app when the screen resumes.
    LifecycleResumeEffect(Unit) {
        val now = GeoLocator.granted(ctx)
        // Only a real change bumps retry, so an ordinary resume does not reload the weather.
        if (now != locGranted) {
            locGranted = now
            retry += 1
        }
        onPauseOrDispose {}
    }

    // Precedence: device location → the passed city → the saved city → the directory's default city → a fixed
    // capital. A failure loading the city list falls through to the fallback.
    LaunchedEffect(store, retry, city) {
        (GeoLocator.locate(ctx) as? GeoLocator.Fix)?.let { fix ->
            weatherAt(store.api, fix.lat, fix.lon)?.let { hit ->
                w = hit; byLocation = true
                // The device-side name is looked up only when the response carries no place of its
                // own.
                if (hit.place == null) onDevice = PlaceNamer.name(ctx, fix.lat, fix.lon)
                // Returning here skips the city fallback, so byLocation stays true for this
                // reading.
                return@LaunchedEffect
            }
        }
        // A thrown error or a null id from the city list both fall through to the fixed name.
        val city = city ?: Directory.savedCity(ctx) ?: runCatching { Directory.defaultCity(directoryCities(store.api), null, null)?.id }.getOrNull()
            ?: "Dar es Salaam"   // offline + nothing saved: a named capital, never blank
        w = weather(store.api, city); byLocation = false
    }
    // Effects declared below this return only start once a reading exists, so the rationale dialog
    // never appears before the card has data.
    val current = w ?: return   // nothing loaded yet → render nothing

    // Offer the rationale once, before the system dialog has ever been shown.
    LaunchedEffect(Unit) {
        // This reads the grant directly, not locGranted, and is keyed on Unit, so it runs once
        // each time the card enters composition.
        if (!GeoLocator.granted(ctx) && !GeoLocator.asked(ctx)) rationale = true
    }

    // Every way out of the dialog marks it as asked, so it is not offered again and the settings
    // link below can show.
    if (rationale) AlertDialog(
        onDismissRequest = { rationale = false; GeoLocator.markAsked(ctx) },
        confirmButton = {
            TextButton(onClick = {
                rationale = false; GeoLocator.markAsked(ctx)
                prompting = true
                ask.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
            }) { Text(stringResource(R.string.wx_loc_allow)) }
        },
        dismissButton = {
            TextButton(onClick = { rationale = false; GeoLocator.markAsked(ctx) }) { Text(stringResource(R.string.wx_loc_not_now)) }
        },
        title = { Text(stringResource(R.string.wx_loc_title)) },
        text = { Text(stringResource(R.string.wx_loc_body)) },
        containerColor = V29.card,
    )

    Column(
        modifier.v29Card().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The time is read during composition, so the day/night look changes only when the
            // card recomposes.
            val now = LocalTime.now()
            WeatherTile(WeatherArt.look(current.code, now.hour, current.tempC), size = 52, radius = 18, iconSize = 32)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(Directory.weatherTitle(current, byLocation, onDevice), style = V29.text(14, color = V29.muted), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Empty parts are dropped, so a blank label leaves just the temperature with no
                // trailing space.
                Text(listOf(Directory.deg(current.tempC), current.label).filter { it.isNotEmpty() }.joinToString(" "),
                    style = V29.text(17, weight = FontWeight.SemiBold, letterSpacing = (-0.5f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            current.today?.let { today ->
                Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(Directory.deg(today.maxC) + " / " + Directory.deg(today.minC),
                        style = V29.text(14, weight = FontWeight.Medium))
                    Text(Sw.t("Rain %d%%", today.rainChance), style = V29.text(13, color = V29.muted))
                }
            }
        }
        // Denied after asking: offer a shortcut to the app's settings, with a >= 44dp touch target.
        if (!locGranted && !prompting && GeoLocator.asked(ctx)) {
            val enableLabel = Sw.t("Use my location")
            Row(
                Modifier.heightIn(min = 44.dp).press(enableLabel) { GeoLocator.openSettings(ctx) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // No content description, since the text beside it already names the action.
                Icon(Ic.location, null, Modifier.size(15.dp), tint = V29.ink)
                Text(Sw.t("Use my location"), style = V29.text(14, weight = FontWeight.Medium))
            }
        }
    }
}

/** A gradient tile with the weather icon centred on it. */
@Composable
internal fun WeatherTile(look: WeatherArt.Look, size: Int, radius: Int, iconSize: Int) {
    // Clipping before the background makes the gradient follow the rounded corners.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(radius.dp))
            .background(Brush.verticalGradient(listOf(Color(look.sky.top), Color(look.sky.bottom)))),
        contentAlignment = Alignment.Center,
    ) {
        // Unspecified tint keeps the icon's own colours instead of recolouring it.
        Icon(WeatherArt.icon(look.kind), null, Modifier.size(iconSize.dp), tint = Color.Unspecified)
    }
}
