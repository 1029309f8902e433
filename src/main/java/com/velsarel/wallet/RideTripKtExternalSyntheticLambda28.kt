package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Has the same captures as the second request holder, but invoking it runs the first request
 * action.
 */
class RideTripKtExternalSyntheticLambda28(
    private val request: RideRequest,
    private val scope: CoroutineScope,
    private val state: MutableState<*>,
    private val state1: MutableState<*>,
    private val model: RideModel,
    private val trip: RideTrip,
    private val function: Function1<*, *>,
) : () -> Any? {

    override fun invoke(): Any? {
        return runFirstRideRequestAction(request, scope, state, state1, model, trip, function)
    }
}
