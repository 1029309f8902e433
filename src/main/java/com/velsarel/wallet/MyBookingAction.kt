/*
 * Runs any named booking action through the shared runner and returns its success flag; a null
 * body is replaced by an empty JSON object.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun myBookingAction(b: MarketBooking, store: Store, busy: MutableState<String?>, error: MutableState<String?>, reload: MutableIntState, action: String, body: JSONObject?): Boolean {
    return myBookingsSheetRun(store, busy, error, reload, b, action, body ?: JSONObject())
}
