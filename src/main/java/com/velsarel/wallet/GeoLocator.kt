package com.velsarel.wallet

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

// Resolves the user's coarse location. Uses the framework LocationManager. We try cheap sources
// first (providers already enabled + their cached lastKnownLocation) and only then wait for a
// fresh fix.
object GeoLocator {

    sealed interface Result
    data class Fix(val lat: Double, val lon: Double) : Result
    data object Denied : Result        // permission not granted (caller may request it)
    data object Unavailable : Result   // couldn't get a fresh or recent fix in time

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("velsarel_local", Context.MODE_PRIVATE)
    private const val ASKED = "geo_asked"

    fun granted(ctx: Context): Boolean =
        listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ).any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    // tracks whether the user was already asked for the location permission
    fun asked(ctx: Context): Boolean = prefs(ctx).getBoolean(ASKED, false)
    fun markAsked(ctx: Context) { prefs(ctx).edit().putBoolean(ASKED, true).apply() }

    // Fast path: best recent cached fix (no blocking). A cached location up to a day old is accepted.
    // Last resort: a single bounded fresh request (api 30+), capped at ~10s.
    suspend fun locate(ctx: Context): Result {
        if (!granted(ctx)) return Denied
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return Unavailable
        // The fused provider exists only from API 31 (S). List order decides which active provider
        // is tried fresh.
        val fresh = listOf<String>().let { acc ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) acc + LocationManager.FUSED_PROVIDER else acc
        } + listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        )
        // A throwing provider check counts as disabled.
        val enabled = fresh.filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }

        val cached = enabled.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A fix stamped later than now gives a
        // negative age and is also accepted.
        val recent = cached.filter { System.currentTimeMillis() - it.time < 24 * 60 * 60 * 1000L }
        // The newest fix wins, whatever its accuracy.
        recent.maxByOrNull { it.time }?.let { return Fix(it.latitude, it.longitude) }

        // No recent cache anywhere — try one bounded fresh fix from an enabled active provider.
        val active = enabled.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
        // getCurrentLocation needs API 30 (R). Below that, only the cached path can succeed.
        if (active == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Unavailable
        val loc = withTimeoutOrNull(10_000L) {
            suspendCancellableCoroutine<Location?> { cont ->
                val cancel = CancellationSignal()
                // On timeout this cancels the platform request, so no late callback keeps it
                // running.
                cont.invokeOnCancellation { cancel.cancel() }
                try {
                    // The isActive check stops a second resume when the timeout has already
                    // cancelled the coroutine. A null delivered by the callback ends as
                    // Unavailable.
                    lm.getCurrentLocation(active, cancel, ctx.mainExecutor) { l ->
                        if (cont.isActive) cont.resume(l)
                    }
                } catch (e: Throwable) { if (cont.isActive) cont.resume(null) }
            }
        }
        return if (loc != null) Fix(loc.latitude, loc.longitude) else Unavailable
    }

    fun openSettings(ctx: Context) {
        runCatching {
            // NEW_TASK lets a non-Activity context start this. runCatching swallows any launch
            // failure.
            ctx.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", ctx.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
