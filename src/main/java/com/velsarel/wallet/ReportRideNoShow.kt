/*
 * Reports a no-show for the trip held in the Compose state, via the model.
 */
package com.velsarel.wallet

import androidx.compose.runtime.MutableState

suspend fun reportRideNoShow(model: RideModel, tripState: MutableState<RideTrip>) {
    model.reportNoShow(tripState.value)
}
