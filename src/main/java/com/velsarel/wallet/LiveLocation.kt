package com.velsarel.wallet

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Device-level singleton that streams location fixes to the server while a
 * share is active. Only one share runs at a time.
 */
object LiveLocation {
    /** Non-null while sharing in that room. */
    var room by mutableStateOf<String?>(null)
        private set

    /** Latest fix. */
    var position by mutableStateOf<Location?>(null)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var listener: LocationListener? = null
    private var lastSent = 0L

    /** Start streaming. Returns false when location hasn't been granted. */
    @SuppressLint("MissingPermission")
    fun start(ctx: Context, api: Api, room: String): Boolean {
        val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return false
        // The old listener is removed first, so two never send at once.
        stop(ctx, api, tellServer = false) // one share at a time, per device
        this.room = room
        // Zero lets the first fix of a new share go out at once.
        lastSent = 0L
        val lm = ctx.getSystemService(LocationManager::class.java)
        val l = LocationListener { loc ->
            position = loc
            val now = System.currentTimeMillis()
            // Once stop clears room, late fixes are dropped; r also pins the room this send
            // reports.
            val r = LiveLocation.room ?: return@LocationListener
            // Send at most one fix every five seconds.
            if (now - lastSent < 5000L) return@LocationListener
            // Set before the send, so a failed send still waits five seconds.
            lastSent = now
            // A refusal stops on the main thread, where callbacks and state updates run.
            scope.launch {
                try {
                    api.shareLocation(
                        r, loc.latitude, loc.longitude,
                        if (loc.hasBearing()) loc.bearing else null,
                    )
                } catch (e: ApiError) {
                    // The server refused the share: stop locally without telling it.
                    if (e.status == 409 || e.status == 403) launch(Dispatchers.Main) { if (LiveLocation.room == r) stop(ctx, api, tellServer = false) }
                } catch (_: Exception) {
                    // Other failures are ignored; the next fix tries again.
                }
            }
        }
        listener = l
        // Both providers feed one listener and share one throttle; with neither enabled, start
        // still returns true but no fixes arrive.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { lm.isProviderEnabled(it) }
            .forEach { lm.requestLocationUpdates(it, 3000, 15f, l, Looper.getMainLooper()) }
        return true
    }

    fun stop(ctx: Context, api: Api, tellServer: Boolean = true) {
        // Read before clearing so the server learns which room ended.
        val r = room
        listener?.let { ctx.getSystemService(LocationManager::class.java).removeUpdates(it) }
        listener = null
        room = null
        position = null
        if (tellServer && r != null) scope.launch {
            runCatching { api.stopSharingLocation(r) }
        }
    }
}
