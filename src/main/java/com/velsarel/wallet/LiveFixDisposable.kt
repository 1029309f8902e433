package com.velsarel.wallet

import android.location.LocationListener
import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Stops location updates for the listener when the effect is disposed.
 * Errors while removing the listener are ignored.
 */
class LiveFixDisposable(
    val scope: DisposableEffectScope,
    val manager: LocationManager?,
    val listener: LocationListener
) : DisposableEffectResult {
    override fun dispose() {
        // With a null manager this does nothing. Exceptions from removeUpdates never escape
        // dispose.
        runCatching { manager?.removeUpdates(listener) }
    }
}
