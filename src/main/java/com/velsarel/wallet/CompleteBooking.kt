/*
 * Runs the "complete" action for one booking through the same shared runner as cancel, with the
 * same busy, error and reload state.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun completeBooking(b: MarketBooking, store: Store, busy: MutableState<String?>, error: MutableState<String?>, reload: MutableIntState) {
    myBookingsSheetRun(store, busy, error, reload, b, "complete")
}
