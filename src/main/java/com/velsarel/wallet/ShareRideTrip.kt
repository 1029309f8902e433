/*
 * Shares a message carrying the trip link and puts any exception's message into the error state.
 */
package com.velsarel.wallet

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun shareRideTrip(
    ctx: Context,
    model: RideModel,
    room: EngagementRoom,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        share(ctx, Sw.t("Follow my VelsaRel trip: %s", link(model, room, ctx)))
    } catch (error: Exception) {
        errorState.value = error.message
    }
    // The busy flag is cleared after success or a caught exception.
    busyState.value = false
}
