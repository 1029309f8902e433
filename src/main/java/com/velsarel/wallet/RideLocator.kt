/*
 * Finds the device's position for the ride feature. It returns Denied without a location
 * permission, and Failed when no provider is enabled or no fix arrives. It first reuses the newest
 * cached GPS or network fix under ten minutes old. On Android R and later it then requests a fresh
 * fix, waiting up to 15 seconds.
 */
package com.velsarel.wallet

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object RideLocator {
    sealed interface Result {
        data class Found(val lat: Double, val lng: Double) : Result
        data object Denied : Result
        data object Failed : Result
    }

    suspend fun locate(ctx: Context): Result {
        val granted = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).any {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
        if (!granted) return Result.Denied
        val lm = ctx.getSystemService(LocationManager::class.java)
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { lm.isProviderEnabled(it) }
        if (providers.isEmpty()) return Result.Failed

        // For example, a 12-minute-old GPS fix is dropped, and a 3-minute-old network fix is
        // returned.
        providers.mapNotNull { lm.getLastKnownLocation(it) }
            .filter { System.currentTimeMillis() - it.time < 10 * 60 * 1000 }
            .maxByOrNull { it.time }
            ?.let { return Result.Found(it.latitude, it.longitude) }

        // getCurrentLocation needs API 30, so older devices stop after the cached check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return Result.Failed
        val fix = withTimeoutOrNull(15_000) {
            suspendCancellableCoroutine<Location> { cont ->
                val cancel = CancellationSignal()
                // Cancelling the coroutine, including on timeout, also cancels the platform
                // request.
                cont.invokeOnCancellation { cancel.cancel() }
                // Only the first enabled provider is asked, which is GPS whenever it is enabled;
                // the isActive check avoids resuming after cancellation.
                lm.getCurrentLocation(providers.first(), cancel, ctx.mainExecutor) { loc ->
                    if (cont.isActive) cont.resume(loc)
                }
            }
        }
        return fix?.let { Result.Found(it.latitude, it.longitude) } ?: Result.Failed
    }
}
