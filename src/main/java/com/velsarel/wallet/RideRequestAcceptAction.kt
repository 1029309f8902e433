package com.velsarel.wallet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Has the same captures as RideRequestDeclineAction, but invoking it accepts the request.
 */
class RideRequestAcceptAction(
    private val request: RideRequest,
    private val scope: CoroutineScope,
    private val busy: MutableState<*>,
    private val error: MutableState<*>,
    private val model: RideModel,
    private val trip: RideTrip,
    private val changed: Function1<*, *>,
) : () -> Any? {

    override fun invoke(): Any? {
        return runRideRequestAcceptAction(request, scope, busy, error, model, trip, changed)
    }
}
