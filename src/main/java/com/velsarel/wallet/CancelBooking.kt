/*
 * Runs the "cancel" action for one booking through the shared sheet runner, handing over its busy,
 * error and reload state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun cancelBooking(b: MarketBooking, store: Store, busy: MutableState<String?>, error: MutableState<String?>, reload: MutableIntState) {
    myBookingsSheetRun(store, busy, error, reload, b, "cancel")
}
