package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Callback that receives a map result and hands it, together with the captured
 * scope, states, server and trip, to the RideFind handler.
 */
class RideFindMapAction(
    val scope: CoroutineScope,
    val pointState: MutableState<GeoPoint?>,
    val server: RideServer,
    val trip: RideTrip,
    val countState: MutableState<Int>
) : (Map<String, Any?>) -> Any? {
    /**
     * Passes the captured values in constructor order, then the map result, and returns whatever
     * the handler returns.
     */
    override fun invoke(result: Map<String, Any?>): Any? =
        handleMapResult(this.scope, this.pointState, this.server, this.trip, this.countState, result)
}
