package com.velsarel.wallet

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Turns raw coordinates into an area name using the on-device Android [Geocoder], bounded by
 * [withTimeoutOrNull] and cached per rounded coordinate cell; negatives are cached too so a
 * failure isn't retried. No geocoder or no result → null.
 */
object PlaceNamer {
    /**
     * Concurrent structures because calls may overlap; racing calls on one uncached key both
     * geocode.
     */
    private val cache = ConcurrentHashMap<String, String>()
    private val none = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())   // cells that resolved to nothing

    /** The area name for the coordinate, or null. Cached and timeout-bounded. */
    suspend fun name(ctx: Context, lat: Double, lon: Double): String? {
        val key = "${Directory.coord(lat)},${Directory.coord(lon)}"
        cache[key]?.let { return it }
        // A missing geocoder isn't recorded in [none], so it is rechecked on every call.
        if (key in none || !Geocoder.isPresent()) return null
        // Query with the key's own values so every coordinate sharing a key gets one answer.
        val lt = key.substringBefore(",").toDouble()
        val ln = key.substringAfter(",").toDouble()
        val gc = Geocoder(ctx)
        val addr: Address? = withTimeoutOrNull(8000) {
            // API 33+ uses the async listener; older APIs block, so they run on IO.
            if (Build.VERSION.SDK_INT >= 33) suspendCancellableCoroutine<Address?> { k ->
                runCatching {
                    gc.getFromLocation(lt, ln, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(list: MutableList<Address>) {
                            // Resume only while still waiting, not after the timeout has cancelled
                            // it.
                            if (k.isActive) k.resume(list.firstOrNull())
                        }

                        override fun onError(message: String?) {
                            if (k.isActive) k.resume(null)
                        }
                    })
                }.onFailure { if (k.isActive) k.resume(null) }
            } else {
                @Suppress("DEPRECATION")
                withContext(Dispatchers.IO) { runCatching { gc.getFromLocation(lt, ln, 1)?.firstOrNull() }.getOrNull() }
            }
        }
        val name = addr?.let { Directory.placeLabel(it.locality, it.subAdminArea, it.adminArea) }
        // Timeouts also land in [none], so a slow cell is never retried.
        if (name != null) cache[key] = name else none.add(key)
        return name
    }
}
