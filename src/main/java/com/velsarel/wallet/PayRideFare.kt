/*
 * Pays the fare for the trip read from the Compose state, via the model.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun payRideFare(model: RideModel, tripState: MutableState<RideTrip>) {
    model.payFare(tripState.value)
}
