/*
 * Runs booking actions through the store's API while mirroring progress in Compose state. A run
 * marks the booking selected, clears the old message, calls the action, then on success bumps the
 * completed count and refreshes the store. confirmBookingLaunch clears the pending booking first,
 * then runs a confirm in the given scope.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readBookings(state: MutableState<List<MarketBooking>>): List<MarketBooking> = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readSelectedId(state: MutableState<String?>): String? = state.value

private fun readSelectedBooking(state: MutableState<MarketBooking?>): MarketBooking? = state.value

private fun readBooking(state: MutableState<MarketBooking?>): MarketBooking? = state.value

private fun readCount(state: MutableIntState): Int = state.intValue

private fun setSelectedId(state: MutableState<String?>, value: String?) { state.value = value }

private fun setMessage(state: MutableState<String?>, value: String?) { state.value = value }

private fun setCount(state: MutableIntState, value: Int) { state.intValue = value }

private fun setBooking(state: MutableState<MarketBooking?>, value: MarketBooking?) { state.value = value }

suspend fun myBookingsSheetRun(
    store: Store,
    selectedId: MutableState<String?>,
    message: MutableState<String?>,
    completed: MutableIntState,
    booking: MarketBooking,
    action: String,
    params: JSONObject = JSONObject(),
): Boolean {
    // Holds the booking's public id only while the action is in flight; it is reset to null once
    // the run finishes.
    setSelectedId(selectedId, booking.publicId)
    setMessage(message, null)
    val result = runCatching { store.api.bookingAction(booking.publicId, action, params) }
    // On failure the count stays unchanged and the message takes the exception's message, which
    // may itself be null.
    result.exceptionOrNull()?.let { setMessage(message, it.message) }
    if (result.isSuccess) {
        // For example, a count of 2 becomes 3 after one successful action.
        setCount(completed, readCount(completed) + 1)
        store.refresh()
    }
    setSelectedId(selectedId, null)
    return result.isSuccess
}

fun confirmBookingLaunch(
    scope: CoroutineScope,
    booking: MutableState<MarketBooking?>,
    tabSelected: MarketBooking,
    store: Store,
    selectedId: MutableState<String?>,
    message: MutableState<String?>,
    completed: MutableIntState,
) {
    // Cleared synchronously, before the confirm request even starts.
    setBooking(booking, null)
    scope.launch { myBookingsSheetRun(store, selectedId, message, completed, tabSelected, "confirm") }
}
