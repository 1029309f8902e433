/*
 * Adapts booking confirmation into a no-argument click callback: each instance captures the scope,
 * the booking, the confirming state and the shared busy, error and reload state, and forwards them
 * to confirmBookingLaunch when invoked.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlin.jvm.functions.Function0
import kotlinx.coroutines.CoroutineScope

private class MyBookingsConfirmClick(
    private val scope: CoroutineScope,
    private val confirming: MutableState<MarketBooking?>,
    private val booking: MarketBooking,
    private val store: Store,
    private val busy: MutableState<String?>,
    private val error: MutableState<String?>,
    private val reload: MutableIntState,
) : Function0<Unit> {
    override fun invoke() = confirmBookingLaunch(scope, confirming, booking, store, busy, error, reload)
}
