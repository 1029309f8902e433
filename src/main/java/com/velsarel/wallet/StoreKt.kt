@file:JvmName("StoreKt")

package com.velsarel.wallet

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

const val STREET_MODE_LIMIT = 500_000.0

// Must be provided before use; reading it without a provider throws.
val LocalAppPin: ProvidableCompositionLocal<PinLock> = staticCompositionLocalOf<PinLock> { error("AppPin not provided") }

/* Runs every step even if an earlier one fails, then rethrows the first
   failure, if any. */
fun signOutTeardown(vararg steps: () -> Unit) {
    // Stays null when no steps are given or all succeed, so nothing is thrown.
    var first: Throwable? = null
    for (step in steps) {
        // Only the first failure is kept; failures from later steps are dropped.
        runCatching { step() }.onFailure { if (first == null) first = it }
    }
    first?.let { throw it }
}
