/*
 * Cancels the trip currently held in the Compose state through the model.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun cancelRideTrip(model: RideModel, tripState: MutableState<RideTrip>) {
    model.cancel(tripState.value)
}
