/*
 * Requests a seat on the trip read from the Compose state, via the model.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun requestRideSeat(model: RideModel, tripState: MutableState<RideTrip>) {
    model.requestSeat(tripState.value)
}
